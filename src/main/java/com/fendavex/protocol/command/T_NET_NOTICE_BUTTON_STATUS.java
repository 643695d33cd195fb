package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// Button status notice
@StructClass
public class T_NET_NOTICE_BUTTON_STATUS {

	// 0 normal, 1 flipped
	@StructField(order = 0)
	public int flip;
	// 0 normal, 1 mirrored
	@StructField(order = 1)
	public int mirror;
	// E_NET_LOCAL_LED_STATUS
	@StructField(order = 2)
	public int led_status;
	// infrared mode
	@StructField(order = 3)
	public int infra_status;
	// 0 no audio sent, 1 audio sent
	@StructField(order = 4)
	public int is_net_send_audio;

	/**
	 * Five 4-byte ints = 20 bytes.
	 */
	public static final int struct_size = 20;
}
