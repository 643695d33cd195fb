/*
 * Carries upgrade details as one int flag and five strings with unchecked accessors, and toString
 * reports only the flag and the two version strings, written as current -> upgrade.
 */
package com.fendavex.bean;

import java.io.Serializable;

public class DeviceInfoBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as an int rather than a boolean, so any value the caller sets is kept as given and
	 * nothing here interprets it.
	 */
	private int have_upgrade;

	/**
	 * The capitalized fields are read through getDeviceVersion and getUpgradeVersion, and their
	 * setters assign without this. because the parameter names differ only in case.
	 */
	private String DeviceVersion, UpgradeVersion;

	private String deviceName;

	private String downloadServer;

	private String filePath;

	public int getHave_upgrade() {
		return have_upgrade;
	}

	public void setHave_upgrade(int have_upgrade) {
		this.have_upgrade = have_upgrade;
	}

	public String getDeviceVersion() {
		return DeviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		DeviceVersion = deviceVersion;
	}

	public String getUpgradeVersion() {
		return UpgradeVersion;
	}

	public void setUpgradeVersion(String upgradeVersion) {
		UpgradeVersion = upgradeVersion;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDownloadServer() {
		return downloadServer;
	}

	public void setDownloadServer(String downloadServer) {
		this.downloadServer = downloadServer;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String toString() {
		return "DeviceInfoBean [have_upgrade=" + have_upgrade
				+ ", version:" + DeviceVersion + " -> " + UpgradeVersion
				+ "]";
	}

}
