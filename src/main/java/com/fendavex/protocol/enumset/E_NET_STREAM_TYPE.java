/*
 * Stream selectors for T_NET_STREAM_TYPE.stream_type: main, second or both.
 */
package com.fendavex.protocol.enumset;

public class E_NET_STREAM_TYPE {
	public static final int STREAM_LV_FIRST = 0;
	public static final int STREAM_LV_SECOND = 1;
	public static final int STREAM_LV_ALL = 2;
}
