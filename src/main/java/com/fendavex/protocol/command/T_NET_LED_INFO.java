package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Indicator LED setting
@StructClass
public class T_NET_LED_INFO {

	// E_NET_LOCAL_LED_STATUS
	@StructField(order = 0)
	public int led_status;

	/**
	 * One 4-byte int = 4 bytes.
	 */
	public static final int struct_size = 4;
}
