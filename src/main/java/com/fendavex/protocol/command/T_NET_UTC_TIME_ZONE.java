/*
 * Carries a UTC seconds count and a time-zone offset, each stored as an 8-byte long.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 时区信息
@StructClass
public class T_NET_UTC_TIME_ZONE {

	// UTC时间，1970-1-1到现在的时间差，单位：秒
	@StructField(order = 0)
	public long utc_offset;
	// 时区差
	@StructField(order = 1)
	public long zone_offset;

	/**
	 * Two longs, 2 × 8 = 16.
	 */
	public static final int struct_size = 16;
}
