package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 码流的类型
@StructClass
public class T_NET_STREAM_TYPE {

	// STREAM_LV_FIRST 主码流；STREAM_LV_SECOND 副码流；STREAM_LV_ALL 所有码流 详见E_NET_STREAM_TYPE
	@StructField(order = 0)
	public int stream_type;

	/**
	 * One 4-byte int holding an E_NET_STREAM_TYPE value, so 4 bytes.
	 */
	public static final int struct_size = 4;
}
