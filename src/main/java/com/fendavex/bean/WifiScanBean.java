/*
 * One scan result, an ssid and a security code, with plain accessors and a toString for logs;
 * neither value is checked.
 */
package com.fendavex.bean;

import java.io.Serializable;

/**
 * A Wi-Fi network the camera found.
 */
public class WifiScanBean implements Serializable {

	private static final long serialVersionUID = 892723338049442008L;

	private String ssid;
	private int security;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	@Override
	public String toString() {
		return "WifiScanBean[ssid=" + ssid + ", security=" + security + "]";
	}
}
