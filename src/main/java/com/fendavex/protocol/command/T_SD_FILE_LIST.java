/*
 * Describes a range of stored items: a directory-or-file kind, a channel, begin and end
 * timestamps, and a count.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 文件列表
@StructClass
public class T_SD_FILE_LIST {
	// 开始时间
	@StructField(order = 2)
	public T_NET_TIME begin_time;
	// 结束时间
	@StructField(order = 3)
	public T_NET_TIME end_time;
	// 类型 0 目录 1 文件
	@StructField(order = 0)
	public int type;
	// 录像类型
	@StructField(order = 1)
	public int channel;
	// 文件个数。
	@StructField(order = 4)
	public int num;

	/**
	 * The order values, not the declaration order, give the layout type, channel, begin_time,
	 * end_time, num, so 4 + 4 + 24 + 24 + 4 = 60.
	 */
	public static final int struct_size = 60;
	
	/**
	 * Both timestamps are created up front so neither nested struct is null.
	 */
	public T_SD_FILE_LIST(){
		begin_time = new T_NET_TIME();
		end_time = new T_NET_TIME();
	}
}
