/*
 * Chooses which LED is meant: blue, red or infrared.
 */
package com.fendavex.protocol.enumset;

public class E_NET_LOCAL_LED_TYPE {
	public static final int LED_BLUE = 0;
	public static final int LED_RED = 1;
	public static final int LED_INFRARED = 2;
}
