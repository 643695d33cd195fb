package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

// 定义视频信息的结构体
@StructClass
public class T_NET_VIDEO_INFO {
	
	// E_NET_VIDEO_ENC_TYPE : 视频编码方式
	@StructField(order = 0)
	public int stream_type;
	// Maximum: 25 Minimum : 1
	@StructField(order = 1)
	public int fps;
	// [16, 800]
	@StructField(order = 2)
	public int i_interval;
	// [1,4] 1: CBR，2:AVBR，3:VBR，4：定码率
	@StructField(order = 3)
	public int brc_mode;
	// constant bit rate 定码流： E_NET_VIDEO_RATE 针对定码流的宏定义
	@StructField(order = 4)
	public int cbr_avg_bps;
	// variable bit rate，可变码率的最小码率：E_NET_VIDEO_RATE 针对定码流的宏定义
	@StructField(order = 5)
	public int vbr_min_bps;
	// variable bit rate，可变码率的最大码率：E_NET_VIDEO_RATE 针对定码流的宏定义
	@StructField(order = 6)
	public int vbr_max_bps;
	// Video width
	@StructField(order = 7)
	public int width;
	// video height
	@StructField(order = 8)
	public int height;
	
	/**
	 * Nine 4-byte ints = 36 bytes. NET_VIDEO_ENC_H264 (0) is the only E_NET_VIDEO_ENC_TYPE value
	 * defined, so stream_type is 0.
	 */
	public static final int struct_size = 36;
}
