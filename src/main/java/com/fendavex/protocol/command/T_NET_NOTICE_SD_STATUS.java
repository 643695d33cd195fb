package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Card status notice
@StructClass
public class T_NET_NOTICE_SD_STATUS {

	// one bit per E_NET_SD_STATUS_OFFSET position
	@StructField(order = 0)
	public int status;

	/**
	 * One 4-byte int = 4 bytes.
	 */
	public static final int struct_size = 4;
}
