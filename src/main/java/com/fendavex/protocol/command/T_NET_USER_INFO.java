/*
 * Describes one user slot: a use flag, a fixed-width name and password, a rights value and a
 * session id.
 */
package com.fendavex.protocol.command;

import struct.CString;
import struct.StructClass;
import struct.StructField;

// 用户结构体
@StructClass
public class T_NET_USER_INFO {
	
	// 使用标志位
	@StructField(order = 0)
	public int enable;
	// 用户名称
	@StructField(order = 1)
	public CString userName;
	// 密码
	@StructField(order = 2)
	public CString password;
	// 权限
	@StructField(order = 3)
	public int userRight;
	// session id
	@StructField(order = 4)
	public int sid;
	
	/**
	 * 4 + 32 + 32 + 4 + 4 = 76 bytes, in field order.
	 */
	public static final int struct_size = 76;
	
	/**
	 * Both strings get 32 bytes here, and these widths drive both struct_size and T_NET_USER's
	 * 608.
	 */
	public T_NET_USER_INFO(){
		userName = new CString(32);
		password = new CString(32);
	}
}
