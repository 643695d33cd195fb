/*
 * Holds six int status flags for a storage card plus total and free sizes, all as plain fields
 * with unchecked accessors, and toString prints the insert flag under the label available together
 * with the two sizes.
 */
package com.fendavex.bean;

import java.io.Serializable;

public class SDCardStateBean implements Serializable {
	
	private static final long serialVersionUID = -2978156249839688652L;
	
	/**
	 * These upper-case names are instance fields, not constants, and each stays 0 until its setter
	 * runs.
	 */
	private int SD_STATUS_IS_INSERT, SD_STATUS_IS_WRITABLE,
			SD_STATUS_IS_FREE,// 空闲
			SD_STATUS_IS_REC, SD_STATUS_IS_SNAP, SD_STATUS_IS_FORMATTING;

	/**
	 * Both sizes are int, so values above 2147483647 cannot be stored, and the unit is not fixed
	 * here.
	 */
	private int totalSize, freeszie;
	
	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getFreeszie() {
		return freeszie;
	}

	public void setFreeszie(int freeszie) {
		this.freeszie = freeszie;
	}

	public int getSD_STATUS_IS_INSERT() {
		return SD_STATUS_IS_INSERT;
	}

	public void setSD_STATUS_IS_INSERT(int sD_STATUS_IS_INSERT) {
		SD_STATUS_IS_INSERT = sD_STATUS_IS_INSERT;
	}

	public int getSD_STATUS_IS_WRITABLE() {
		return SD_STATUS_IS_WRITABLE;
	}

	public void setSD_STATUS_IS_WRITABLE(int sD_STATUS_IS_WRITABLE) {
		SD_STATUS_IS_WRITABLE = sD_STATUS_IS_WRITABLE;
	}

	public int getSD_STATUS_IS_FREE() {
		return SD_STATUS_IS_FREE;
	}

	public void setSD_STATUS_IS_FREE(int sD_STATUS_IS_FREE) {
		SD_STATUS_IS_FREE = sD_STATUS_IS_FREE;
	}

	public int getSD_STATUS_IS_REC() {
		return SD_STATUS_IS_REC;
	}

	public void setSD_STATUS_IS_REC(int sD_STATUS_IS_REC) {
		SD_STATUS_IS_REC = sD_STATUS_IS_REC;
	}

	public int getSD_STATUS_IS_SNAP() {
		return SD_STATUS_IS_SNAP;
	}

	public void setSD_STATUS_IS_SNAP(int sD_STATUS_IS_SNAP) {
		SD_STATUS_IS_SNAP = sD_STATUS_IS_SNAP;
	}

	public int getSD_STATUS_IS_FORMATTING() {
		return SD_STATUS_IS_FORMATTING;
	}

	public void setSD_STATUS_IS_FORMATTING(int sD_STATUS_IS_FORMATTING) {
		SD_STATUS_IS_FORMATTING = sD_STATUS_IS_FORMATTING;
	}

	@Override
	public String toString() {
		// The other five flags are left out, so two beans that differ only in them print the same
		// text.
		return "SDCardStateBean [available = " + SD_STATUS_IS_INSERT + ",totalSize = "
				+ totalSize + ", freeSize = " + freeszie + "]";
	}

}
