package com.fendavex.bean;

import java.io.Serializable;

/**
 * The phone's time for the camera: now in Unix seconds, tz the zone offset in seconds.
 */
public class DateBean implements Serializable {

	private static final long serialVersionUID = 5475270654777870840L;

	private int now;
	private int tz;

	public int getNow() {
		return now;
	}

	public void setNow(int now) {
		this.now = now;
	}

	public int getTz() {
		return tz;
	}

	public void setTz(int tz) {
		this.tz = tz;
	}

	@Override
	public String toString() {
		return "DateBean[now=" + now + ", tz=" + tz + "]";
	}
}
