package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// One event, or the time range of events to delete
@StructClass
public class T_NET_EVENT_INFO {

	// event type
	@StructField(order = 0)
	public int type;
	// start time
	@StructField(order = 1)
	public T_NET_TIME startTime;
	// stop time
	@StructField(order = 2)
	public T_NET_TIME stopTime;

	/**
	 * An int and two T_NET_TIME: 4 + 24 + 24 = 52 bytes.
	 */
	public static final int struct_size = 52;

	public T_NET_EVENT_INFO() {
		startTime = new T_NET_TIME();
		stopTime = new T_NET_TIME();
	}
}
