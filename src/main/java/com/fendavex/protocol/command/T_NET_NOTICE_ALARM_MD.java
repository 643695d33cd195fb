package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Motion alarm notice
@StructClass
public class T_NET_NOTICE_ALARM_MD {

	// when the motion was detected
	@StructField(order = 0)
	public T_NET_TIME t_point;

	/**
	 * The only field is a T_NET_TIME, so the size is its 24 bytes.
	 */
	public static final int struct_size = 24;

	public T_NET_NOTICE_ALARM_MD() {
		t_point = new T_NET_TIME();
	}
}
