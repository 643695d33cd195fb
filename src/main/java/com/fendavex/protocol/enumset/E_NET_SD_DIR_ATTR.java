/*
 * Directory kind codes: video is 0 and photo is 1.
 */
package com.fendavex.protocol.enumset;

public class E_NET_SD_DIR_ATTR {
	public static final int E_DIR_VIDEO = 0;
	public static final int E_DIR_PHOTO = 1;
}
