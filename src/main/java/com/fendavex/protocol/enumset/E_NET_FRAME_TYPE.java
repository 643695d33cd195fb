/*
 * Frame-kind codes for a keyframe, a predicted frame and an audio frame.
 */
package com.fendavex.protocol.enumset;

public class E_NET_FRAME_TYPE {
	public static final int NET_FRAME_TYPE_I = 0;
	public static final int NET_FRAME_TYPE_P = 1;
	public static final int NET_FRAME_TYPE_A = 2;
}
