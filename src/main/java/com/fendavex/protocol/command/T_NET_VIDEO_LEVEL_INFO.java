/*
 * Reports one stream's encoder settings: frame rate, keyframe interval, bitrate and four QP
 * limits, each limit in [0,51].
 */
package com.fendavex.protocol.command;

import struct.StructClass;
import struct.StructField;

/**
 * The order values set the layout: stream_id, fps, gop and bps, then min/max QP, then min/max
 * I-frame QP.
 */
@StructClass
public class T_NET_VIDEO_LEVEL_INFO {

	// 码流id 0--第一码流 1--第二码流
	@StructField(order = 0)
	public int stream_id;
	// 帧率
	@StructField(order = 1)
	public int fps;
	// 编码参考帧间隔
	@StructField(order = 2)
	public int gop;
	// bps
	@StructField(order = 3)
	public int bps;
	// 最小质量系数[0,51]
	@StructField(order = 4)
	public int u32MinQp;
	// 最大质量系数[0,51]
	@StructField(order = 5)
	public int u32MaxQp;
	// 最小I帧质量系数[0,51],CBR下IFrmMinQp<IFrmMaxQp
	@StructField(order = 6)
	public int u32MinIQp;
	// 最大I帧质量系数[0,51],CBR下IFrmMinQp<IFrmMaxQp
	@StructField(order = 7)
	public int u32MaxIQp;

	/**
	 * Eight ints, 8 × 4 = 32 bytes.
	 */
	public static final int struct_size = 32;
}
