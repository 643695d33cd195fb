/*
 * Stores one event as five int fields with plain accessors. toString prints index, time, record
 * index and value but not event_type, so a fresh bean with only index 2 and time 100 set prints
 * EventBean[index:2,time:100,record:0,value:0].
 */
package com.fendavex.bean;

import java.io.Serializable;

public class EventBean implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as an int, so nothing here fixes its unit or starting point.
	 */
	private int event_time;
	private int index;
	private int event_type;
	private int record_index;
	private int event_value;

	public int getEventTime() {
		return event_time;
	}

	public void setEventTime(int event_time) {
		this.event_time = event_time;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getEventType() {
		return event_type;
	}

	public void setEventType(int event_type) {
		this.event_type = event_type;
	}

	public int getRecordIndex() {
		return record_index;
	}

	public void setRecordIndex(int record_index) {
		this.record_index = record_index;
	}

	public int getEventValue() {
		return event_value;
	}

	public void setEventValue(int event_value) {
		this.event_value = event_value;
	}

	@Override
	public String toString() {
		return String.format("EventBean[index:%d,time:%d,record:%d,value:%d]",
				index, event_time, record_index, event_value);
	}

}
