package com.fendavex.protocol.command;

import struct.CString;
import struct.StructClass;
import struct.StructField;

// Login request: user name and password
@StructClass
public class T_NET_LOGIN {

	// user name
	@StructField(order = 0)
	public CString user;
	// password
	@StructField(order = 1)
	public CString passwd;

	/**
	 * Two 32-byte strings: 32 + 32 = 64 bytes.
	 */
	public static final int struct_size = 64;

	public T_NET_LOGIN() {
		user = new CString(32);
		passwd = new CString(32);
	}
}
