/*
 * Wraps one file-list record as the reply body for listing photo directories, with no added
 * fields.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 存储部分拍照目录列表
@StructClass
public class T_NET_SD_SNAP_DIR_LIST {

	// 列表内容
	@StructField(order = 0)
	public T_SD_FILE_LIST file_list = new T_SD_FILE_LIST();

	/**
	 * 60 bytes, the same size as the single T_SD_FILE_LIST it holds.
	 */
	public static final int struct_size = 60;
}
