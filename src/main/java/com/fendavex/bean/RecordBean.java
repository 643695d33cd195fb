/*
 * Holds recording settings as four ints plus an array of RecordTimeBean schedules, and the
 * constructor makes a seven-slot array whose slots stay null until the caller fills them.
 */
package com.fendavex.bean;

import java.io.Serializable;

public class RecordBean implements Serializable{
	private static final long serialVersionUID = 8628329144976102874L;

	private int mode;
	private int recordStream;
	private int recordPacketLength;
	private int recordAudioEnable;
	private RecordTimeBean[] recordTimeBeans;
	
	public RecordBean(){
		recordTimeBeans = new RecordTimeBean[7];
	}
	
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * Returns the array itself, not a copy, so storing into an element through it changes this
	 * bean's schedule.
	 */
	public RecordTimeBean[] getRecordTimeBeans() {
		return recordTimeBeans;
	}
	/**
	 * Replaces the array with no length or null check, so later readers must not assume it still
	 * has seven slots.
	 */
	public void setRecordTimeBeans(RecordTimeBean[] recordTimeBeans) {
		this.recordTimeBeans = recordTimeBeans;
	}
	public int getRecordStream() {
		return recordStream;
	}
	public void setRecordStream(int recordStream) {
		this.recordStream = recordStream;
	}
	public int getRecordPacketLength() {
		return recordPacketLength;
	}
	public void setRecordPacketLength(int recordPacketLength) {
		this.recordPacketLength = recordPacketLength;
	}
	public int getRecordAudioEnable() {
		return recordAudioEnable;
	}
	public void setRecordAudioEnable(int recordAudioEnable) {
		this.recordAudioEnable = recordAudioEnable;
	}	
}
