/*
 * Video encoding codes, where H264 is the only one and its code is 0.
 */
package com.fendavex.protocol.enumset;

public class E_NET_VIDEO_ENC_TYPE {
	// H264
	public static final int NET_VIDEO_ENC_H264 = 0;
}
