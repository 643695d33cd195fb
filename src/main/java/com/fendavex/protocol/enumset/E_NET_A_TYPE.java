/*
 * Audio codec codes 0 to 5, used for T_NET_TRANSFER.a_type.
 */
package com.fendavex.protocol.enumset;

public class E_NET_A_TYPE {
	public static final int NET_A_TYPE_PCM = 0;
	public static final int NET_A_TYPE_ALAW = 1;
	public static final int NET_A_TYPE_ULAW = 2;
	public static final int NET_A_TYPE_ADPCM = 3;
	public static final int NET_A_TYPE_SPEEX = 4;
	public static final int NET_A_TYPE_OPUS = 5;
}
