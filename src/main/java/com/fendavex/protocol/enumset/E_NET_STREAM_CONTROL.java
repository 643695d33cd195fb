/*
 * Stream actions for T_NET_STREAM_CONTROL.stream_control: close, open or force a keyframe.
 */
package com.fendavex.protocol.enumset;

public class E_NET_STREAM_CONTROL {
	public static final int STREAM_CONTROL_CLOSE = 0x00;
	public static final int STREAM_CONTROL_OPEN = 0x01;
	public static final int STREAM_CONTROL_FORCE_I = 0x02;
}
