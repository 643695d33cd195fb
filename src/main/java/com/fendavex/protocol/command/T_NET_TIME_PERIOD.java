/*
 * Describes a daily window as a start and an end hour/minute pair, stored as four ints in that
 * order.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 定认时间段的结构体
@StructClass
public class T_NET_TIME_PERIOD {
	// 开始时间：小时
	@StructField(order = 0)
	public int start_hour;
	// 开始时间：分钟
	@StructField(order = 1)
	public int start_min;
	// 结束时间：小时
	@StructField(order = 2)
	public int end_hour;
	// 结束时间：分钟
	@StructField(order = 3)
	public int end_min;

	/**
	 * 4 × 4 = 16 bytes.
	 */
	public static final int struct_size = 16;
}
