/*
 * Holds three fixed-width text fields that describe the device's version and build.
 */
package com.fendavex.protocol.command;

import struct.CString;
import struct.StructClass;
import struct.StructField;

// 系统版本信息
@StructClass
public class T_NET_SYSTEM_INFO {

	@StructField(order = 0)
	public CString firmware;
	@StructField(order = 1)
	public CString buildtime;
	@StructField(order = 2)
	public CString app_jhver;

	/**
	 * Three 32-byte strings, 3 × 32 = 96.
	 */
	public static final int struct_size = 96;

	/**
	 * Each string's width is set here, and struct_size depends on all three staying at 32.
	 */
	public T_NET_SYSTEM_INFO() {
		firmware = new CString(32);
		buildtime = new CString(32);
		app_jhver = new CString(32);
	}
}
