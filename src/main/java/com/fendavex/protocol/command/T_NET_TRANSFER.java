/*
 * Says whether encoded audio is sent over the network and in which codec, using E_NET_A_TYPE
 * values.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 是否把音频编码数据发送到网络上。
@StructClass
public class T_NET_TRANSFER {

	// 0.不发送 1.发送。
	@StructField(order = 0)
	public int is_send_audio;
	// 音频编码类型，默认是 E_NET_A_TYPE
	@StructField(order = 1)
	public int a_type;

	/**
	 * Two ints, 8 bytes.
	 */
	public static final int struct_size = 8;
}
