package com.fendavex.protocol.command;

import struct.CString;
import struct.StructClass;
import struct.StructField;

// A card file to play back
@StructClass
public class T_NET_SD_FILE_INFO {

	// file path on the card
	@StructField(order = 0)
	public CString file_name;
	// file size in bytes
	@StructField(order = 1)
	public long file_size;

	/**
	 * A 32-byte string and one 8-byte long: 32 + 8 = 40 bytes.
	 */
	public static final int struct_size = 40;

	public T_NET_SD_FILE_INFO() {
		file_name = new CString(32);
	}
}
