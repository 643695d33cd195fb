/*
 * Entry kinds that match T_SD_FILE_LIST.type: directory is 0 and file is 1.
 */
package com.fendavex.protocol.enumset;

public class E_NET_SD_FILE_ATTR {
	public static final int E_DIR = 0;
	public static final int E_FILE = 1;
}
