package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Battery notice
@StructClass
public class T_NET_NOTICE_VOLTA_STATUS {

	// battery level
	@StructField(order = 0)
	public int level;

	/**
	 * One 4-byte int = 4 bytes.
	 */
	public static final int struct_size = 4;
}
