package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// One day's recording periods
@StructClass
public class T_NET_REC_TIME {

	// up to three periods of the day
	@StructField(order = 0)
	public T_NET_TIME_PERIOD[] period;

	/**
	 * Three T_NET_TIME_PERIOD of 16 bytes: 3 x 16 = 48 bytes.
	 */
	public static final int struct_size = 48;

	public T_NET_REC_TIME() {
		period = new T_NET_TIME_PERIOD[3];
		for (int i = 0; i < period.length; i++) {
			period[i] = new T_NET_TIME_PERIOD();
		}
	}
}
