/*
 * Packs a calendar timestamp as six 4-byte ints, from year down to seconds.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 获取系统日期结构体
@StructClass
public class T_NET_TIME {
	// 年 实际year= m_dwYear + 2000;
	@StructField(order = 0)
	public int dwYear;
	// 月 1—12
	@StructField(order = 1)
	public int dwMonth;
	// 日 1—31
	@StructField(order = 2)
	public int dwDay;
	// 时 0—23
	@StructField(order = 3)
	public int dwHour;
	// 分 0—59
	@StructField(order = 4)
	public int dwMinute;
	// 秒 0—59
	@StructField(order = 5)
	public int dwSecond;

	/**
	 * 6 × 4 = 24 bytes; T_NET_TIME_MD_INFO and T_SD_FILE_LIST build their sizes on this value.
	 */
	public static final int struct_size = 24;
}
