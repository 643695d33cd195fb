package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Device clock and time zone
@StructClass
public class T_NET_DEVICE_TIME_AND_ZONE {

	// local time
	@StructField(order = 0)
	public T_NET_TIME local_time;
	// time zone offset in seconds
	@StructField(order = 1)
	public long zone_offset;

	/**
	 * A T_NET_TIME and one 8-byte long: 24 + 8 = 32 bytes.
	 */
	public static final int struct_size = 32;

	public T_NET_DEVICE_TIME_AND_ZONE() {
		local_time = new T_NET_TIME();
	}
}
