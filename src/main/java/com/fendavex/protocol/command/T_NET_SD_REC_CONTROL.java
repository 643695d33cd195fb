package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Starts or stops card recording
@StructClass
public class T_NET_SD_REC_CONTROL {

	// E_NET_STREAM_TYPE
	@StructField(order = 0)
	public int stream_type;
	// E_NET_REC_TYPE flags
	@StructField(order = 1)
	public int rec_type;

	/**
	 * Two 4-byte ints = 8 bytes.
	 */
	public static final int struct_size = 8;
}
