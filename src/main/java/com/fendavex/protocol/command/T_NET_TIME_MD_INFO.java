/*
 * Wraps one timestamp that marks when motion was detected.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 移动侦测报警详情结构体
@StructClass
public class T_NET_TIME_MD_INFO {

	// 触发移动侦测的时间
	@StructField(order = 0)
	public T_NET_TIME t_point;

	/**
	 * The same 24 bytes as the one T_NET_TIME it holds.
	 */
	public static final int struct_size = 24;
	public T_NET_TIME_MD_INFO(){
		// Allocated here so the nested time is never null.
		t_point = new T_NET_TIME();
	}
}
