/*
 * Two ints with plain accessors and a toString for logs. Sensitivity runs opposite to its number,
 * 0 being the most sensitive, and neither field is range-checked.
 */
package com.fendavex.bean;

import java.io.Serializable;

/**
 * Motion detection: enable 0 or 1, sensitivity 0 high, 1 middle, 2 low.
 */
public class MotionDetectionBean implements Serializable {

	private static final long serialVersionUID = 968196408185819179L;

	private int enable;
	private int sensitivity;

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	@Override
	public String toString() {
		return "MotionDetectionBean[enable=" + enable + ", sensitivity=" + sensitivity + "]";
	}
}
