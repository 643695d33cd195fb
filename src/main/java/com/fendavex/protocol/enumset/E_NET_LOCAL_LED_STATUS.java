/*
 * LED on/off states, kept apart from the choice of LED in E_NET_LOCAL_LED_TYPE.
 */
package com.fendavex.protocol.enumset;

public class E_NET_LOCAL_LED_STATUS {
	// 即开启后相应的红灯或蓝灯不会亮起
	public static final int LED_OFF = 0;
	// 即开启后相应的红灯或蓝灯会亮起
	public static final int LED_ON = 1;
}
