/*
 * Quality levels for T_NET_VIDEO_LEVEL.level; the second stream takes only 0 (1080) or 3 (480).
 */
package com.fendavex.protocol.enumset;

public class E_NET_VIDEO_QUALITY {

	public static final int E_VIDEO_QUALITY_1080 = 0;
	public static final int E_VIDEO_QUALITY_720 = 1;
	public static final int E_VIDEO_QUALITY_640 = 2;
	public static final int E_VIDEO_QUALITY_480 = 3;
}
