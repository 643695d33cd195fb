package com.fendavex.bean;

import java.io.Serializable;

/**
 * The card's event store: fileID names the card (0 when there is none), index is the
 * newest event index and total the number of events recorded on it.
 */
public class EventInfoBean implements Serializable {

	private static final long serialVersionUID = 8490539026135319669L;

	private int fileID;
	private int index;
	private int total;

	public int getFileID() {
		return fileID;
	}

	public void setFileID(int fileID) {
		this.fileID = fileID;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public String toString() {
		return String.format("EventInfoBean[fileID:%d,index:%d,total:%d]", fileID, index, total);
	}
}
