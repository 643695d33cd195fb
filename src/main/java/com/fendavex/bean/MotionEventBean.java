/*
 * Pairs a start and a stop MDTimeBean, and the constructor creates both so the six-int setters can
 * fill them in place without a null check.
 */
package com.fendavex.bean;

import java.io.Serializable;

public class MotionEventBean implements Serializable {
	private static final long serialVersionUID = 8682775166342976470L;
	private MDTimeBean startTime;
	private MDTimeBean stopTime;

	public MotionEventBean() {
		startTime = new MDTimeBean();
		stopTime = new MDTimeBean();
	}

	public MDTimeBean getStartTime() {
		return startTime;
	}

	public void setStartTime(MDTimeBean startTime) {
		this.startTime = startTime;
	}

	/**
	 * Writes into the current startTime object rather than replacing it, so an object passed
	 * earlier to setStartTime(MDTimeBean) changes too, and after a null was set this throws
	 * NullPointerException.
	 */
	public void setStartTime(int YY, int MM, int DD, int HH, int mm, int ss) {
		startTime.setYear(YY);
		startTime.setMonth(MM);
		startTime.setDay(DD);
		startTime.setHour(HH);
		startTime.setMinute(mm);
		startTime.setSecond(ss);
	}

	public MDTimeBean getStopTime() {
		return stopTime;
	}

	public void setStopTime(MDTimeBean stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * The same in-place rule applies here to stopTime.
	 */
	public void setStopTime(int YY, int MM, int DD, int HH, int mm, int ss) {
		stopTime.setYear(YY);
		stopTime.setMonth(MM);
		stopTime.setDay(DD);
		stopTime.setHour(HH);
		stopTime.setMinute(mm);
		stopTime.setSecond(ss);
	}
}
