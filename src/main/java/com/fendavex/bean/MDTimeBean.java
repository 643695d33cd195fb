/*
 * A plain serializable holder of six int time fields with getters and setters. Nothing checks
 * their ranges, so a year of 0 passes through like any other value.
 */
package com.fendavex.bean;

import java.io.Serializable;

/**
 * A device time: full year, month 1-12, day, hour, minute, second. Year 0 means no time
 * (an event that has not ended).
 */
public class MDTimeBean implements Serializable {

	private static final long serialVersionUID = 8842514861359412280L;

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	@Override
	public String toString() {
		// Fields print without padding, so minute 5 shows as 5, and a default instance prints as
		// 0-0-0 0:0:0.
		return "MDTimeBean[" + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + "]";
	}
}
