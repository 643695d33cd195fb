/*
 * Selects a picture-quality level from E_NET_VIDEO_QUALITY for live video.
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 视频画质
@StructClass
public class T_NET_VIDEO_LEVEL {

	// E_NET_VIDEO_QUALITY 定义的视频画质,当stream_id 为第二码流时，应传递0 或 3
	@StructField(order = 0)
	public int level;

	/**
	 * One int, 4 bytes.
	 */
	public static final int struct_size = 4;
}
