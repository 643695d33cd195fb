package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Card recording settings
@StructClass
public class T_NET_REC {

	// 0 off, 1 on
	@StructField(order = 0)
	public int enable;
	// one entry per weekday
	@StructField(order = 1)
	public T_NET_REC_TIME[] time;
	// pre-recording
	@StructField(order = 2)
	public int prerecord;
	// recording on external alarm
	@StructField(order = 3)
	public int out_rec;
	// overwrite the oldest files when full
	@StructField(order = 4)
	public int recycle;

	/**
	 * An int, seven T_NET_REC_TIME and three ints: 4 + 7 x 48 + 12 = 352 bytes.
	 */
	public static final int struct_size = 352;

	public T_NET_REC() {
		time = new T_NET_REC_TIME[7];
		for (int i = 0; i < time.length; i++) {
			time[i] = new T_NET_REC_TIME();
		}
	}
}
