package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Motion detection settings
@StructClass
public class T_NET_MD {

	// 0 off, 1 on
	@StructField(order = 0)
	public int enable;
	// 0 high, 1 middle, 2 low
	@StructField(order = 1)
	public int sensitivity;

	/**
	 * Two 4-byte ints = 8 bytes.
	 */
	public static final int struct_size = 8;
}
