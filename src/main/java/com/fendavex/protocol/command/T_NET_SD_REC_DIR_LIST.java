/*
 * Wire struct carrying one T_SD_FILE_LIST to ask for the card's recording directories.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Card recording directory list
@StructClass
public class T_NET_SD_REC_DIR_LIST {

	// list request
	@StructField(order = 0)
	public T_SD_FILE_LIST file_list;

	/**
	 * All 60 bytes are the one file_list field.
	 */
	public static final int struct_size = 60;

	public T_NET_SD_REC_DIR_LIST() {
		file_list = new T_SD_FILE_LIST();
	}
}
