package com.fendavex.protocol.command;

import struct.CString;
import struct.StructClass;
import struct.StructField;

// A card file to download
@StructClass
public class T_NET_DOWNLOAD {

	// byte offset to start from
	@StructField(order = 0)
	public int offset;
	// bytes per data packet
	@StructField(order = 1)
	public int onePacketSize;
	// path on the card
	@StructField(order = 2)
	public CString filePath;

	/**
	 * Two ints and a 64-byte string: 4 + 4 + 64 = 72 bytes.
	 */
	public static final int struct_size = 72;

	public T_NET_DOWNLOAD() {
		filePath = new CString(64);
	}
}
