/*
 * Holds three strings, firmware, build time and app_jhver, each null until set, with plain
 * accessors, and toString joins them by concatenation, so unset fields print as null.
 */
package com.fendavex.bean;

import java.io.Serializable;

public class SystemInfoBean implements Serializable {

	/**
	 * The fixed serialVersionUID keeps stored instances readable across compatible field changes.
	 */
	private static final long serialVersionUID = -1946560800601222584L;
	
	
	private String firmware;
	private String buildtime;
	private String app_jhver;

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getBuildtime() {
		return buildtime;
	}

	public void setBuildtime(String buildtime) {
		this.buildtime = buildtime;
	}

	public String getApp_jhver() {
		return app_jhver;
	}

	public void setApp_jhver(String app_jhver) {
		this.app_jhver = app_jhver;
	}

	@Override
	public String toString() {
		return "SystemInfoBean[firmware=" + firmware + ", buildtime="
				+ buildtime + ", app_jhver=" + app_jhver
				+ "]";
	}

}
