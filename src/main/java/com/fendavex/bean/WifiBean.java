/*
 * A plain serializable holder of the target network, with its ssid, authtype and enable stored as
 * the caller sets them, plus accessors and a toString for logs. No field is checked.
 */
package com.fendavex.bean;

import java.io.Serializable;

/**
 * The Wi-Fi network the camera should join.
 */
public class WifiBean implements Serializable {

	private static final long serialVersionUID = 2080241222855773941L;

	private String ssid;
	private int authtype;
	private int enable;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public int getAuthtype() {
		return authtype;
	}

	public void setAuthtype(int authtype) {
		this.authtype = authtype;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		return "WifiBean[ssid=" + ssid + ", authtype=" + authtype + ", enable=" + enable + "]";
	}
}
