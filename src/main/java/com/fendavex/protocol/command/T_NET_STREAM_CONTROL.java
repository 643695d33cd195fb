/*
 * Carries a stream selector and an action code that closes, opens or forces a keyframe on that
 * stream.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 码流控制结构体
@StructClass
public class T_NET_STREAM_CONTROL {

	// 控制码流类型
	@StructField(order = 0)
	public int stream_type;
	// 0 关闭码流 1 打开码流 2 强制I帧
	@StructField(order = 1)
	public int stream_control;

	/**
	 * Two 4-byte ints give 8 bytes.
	 */
	public static final int struct_size = 8;
}
