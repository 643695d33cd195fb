/*
 * Holds the whole user table as a fixed-length array of user records, one slot per
 * CMD_TYPE.PPCS_MAX_USER_NUM.
 */
package com.fendavex.protocol.command;

import com.fendavex.protocol.enumset.CMD_TYPE;

import struct.StructClass;
import struct.StructField;

// 设置用户名密码结构体
@StructClass
public class T_NET_USER {

	// 用户结构体
	@StructField(order = 0)
	public T_NET_USER_INFO userInfo[];

	/**
	 * 8 users × 76 bytes = 608; a change to PPCS_MAX_USER_NUM or to T_NET_USER_INFO needs this
	 * value updated too.
	 */
	public static final int struct_size = 608;
	
	public T_NET_USER(){
		userInfo = new T_NET_USER_INFO[CMD_TYPE.PPCS_MAX_USER_NUM];
		// Fills every slot, so no array element is null.
		for (int i = 0; i < userInfo.length; i++) userInfo[i] = new T_NET_USER_INFO();
	}
}
