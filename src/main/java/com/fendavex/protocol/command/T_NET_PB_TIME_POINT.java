package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Playback by time
@StructClass
public class T_NET_PB_TIME_POINT {

	// start time
	@StructField(order = 0)
	public T_NET_TIME start;
	// stop time
	@StructField(order = 1)
	public T_NET_TIME stop;
	// playback mode
	@StructField(order = 2)
	public int mode;
	// stream type
	@StructField(order = 3)
	public int st_type;

	/**
	 * Two T_NET_TIME and two ints: 24 + 24 + 4 + 4 = 56 bytes.
	 */
	public static final int struct_size = 56;

	public T_NET_PB_TIME_POINT() {
		start = new T_NET_TIME();
		stop = new T_NET_TIME();
	}
}
