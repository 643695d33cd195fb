/*
 * A plain serializable holder of a start and an end time, each as hour and minute, with accessors.
 * Nothing checks that the end comes after the start or that the values lie in range.
 */
package com.fendavex.bean;

import java.io.Serializable;

/**
 * One recording period of a day; -1 in every field marks an empty slot.
 */
public class RecordTimePeriodBean implements Serializable {

	private static final long serialVersionUID = 3741603982383516983L;

	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}

	@Override
	public String toString() {
		// An empty slot prints as RecordTimePeriodBean[-1:-1--1:-1], and minutes are not padded,
		// so 8:05 shows as 8:5.
		return String.format("RecordTimePeriodBean[%d:%d-%d:%d]", startHour, startMinute, endHour, endMinute);
	}
}
