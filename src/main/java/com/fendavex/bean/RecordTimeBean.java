/*
 * Wraps an array of RecordTimePeriodBean that the constructor sizes to three null slots, and the
 * getter returns that same array while the setter replaces it without checking its length.
 */
package com.fendavex.bean;

import java.io.Serializable;

public class RecordTimeBean implements Serializable {

	private static final long serialVersionUID = 3733193784017348479L;
	private RecordTimePeriodBean[] recordTimePeriodBeans;

	public RecordTimeBean() {
		recordTimePeriodBeans = new RecordTimePeriodBean[3];
	}

	public RecordTimePeriodBean[] getRecordTimePeriodBeans() {
		return recordTimePeriodBeans;
	}

	public void setRecordTimePeriodBeans(
			RecordTimePeriodBean[] recordTimePeriodBeans) {
		this.recordTimePeriodBeans = recordTimePeriodBeans;
	}

}
