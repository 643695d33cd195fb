package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Event list window
@StructClass
public class T_NET_EVENT_LIST {

	// first event index of the window
	@StructField(order = 0)
	public int start_index;
	// number of events in the window
	@StructField(order = 1)
	public int count;
	// events held on the card
	@StructField(order = 2)
	public int total;
	// event type, 0 for all
	@StructField(order = 3)
	public int type;

	/**
	 * Four 4-byte ints = 16 bytes.
	 */
	public static final int struct_size = 16;
}
