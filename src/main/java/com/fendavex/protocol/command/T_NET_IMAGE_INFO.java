package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Image settings
@StructClass
public class T_NET_IMAGE_INFO {

	// 0 normal, 1 flipped
	@StructField(order = 0)
	public int flip;
	// 0 normal, 1 mirrored
	@StructField(order = 1)
	public int mirror;
	// infrared mode
	@StructField(order = 2)
	public int infra_status;

	/**
	 * Three 4-byte ints = 12 bytes.
	 */
	public static final int struct_size = 12;
}
