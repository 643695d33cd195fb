package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Picture quality information
@StructClass
public class T_NET_LEVEL_INFO {

	// current E_NET_VIDEO_QUALITY
	@StructField(order = 0)
	public int level;
	// number of quality levels
	@StructField(order = 1)
	public int count;
	// parameters of the current level
	@StructField(order = 2)
	public T_NET_VIDEO_LEVEL_INFO info;

	/**
	 * Two ints and a T_NET_VIDEO_LEVEL_INFO: 4 + 4 + 32 = 40 bytes.
	 */
	public static final int struct_size = 40;

	public T_NET_LEVEL_INFO() {
		info = new T_NET_VIDEO_LEVEL_INFO();
	}
}
