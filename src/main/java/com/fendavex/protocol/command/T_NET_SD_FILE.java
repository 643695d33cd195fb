package com.fendavex.protocol.command;

import struct.CString;
import struct.StructClass;
import struct.StructField;

// A card file to delete
@StructClass
public class T_NET_SD_FILE {

	// E_NET_SD_DIR_ATTR: video or photo
	@StructField(order = 0)
	public int dirType;
	// E_NET_SD_FILE_ATTR: directory or file
	@StructField(order = 1)
	public int fileType;
	// path on the card
	@StructField(order = 2)
	public CString filePath;

	/**
	 * Two ints and a 64-byte string: 4 + 4 + 64 = 72 bytes.
	 */
	public static final int struct_size = 72;

	public T_NET_SD_FILE() {
		filePath = new CString(64);
	}
}
