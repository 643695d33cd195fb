/*
 * Holds the LED switch as one int with plain accessors; setEnable stores any value, and nothing
 * here checks for 0 or 1.
 */
package com.fendavex.bean;

import java.io.Serializable;

/**
 * The indicator LED: enable 0 off, 1 on (E_NET_LOCAL_LED_STATUS).
 */
public class LEDInfoBean implements Serializable {

	private static final long serialVersionUID = 7674918311415852851L;

	private int enable;

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		return "LEDInfoBean[enable=" + enable + "]";
	}
}
