/*
 * Holds one search result in public mutable fields, with three camera-type constants 1 to 3, and
 * unlike the other beans it is not Serializable.
 */
package com.fendavex.bean;

public class SearchResultBean {

	public String IP;
	public String mac;
	public int port;
	public String ID;
	public String searchCode;
	public String safeCode;
	public int DeviceType;
	public int eventCH;
	public String deviceName;

	public static final int CAMERA_TYPE_TUTK = 0x01;
	public static final int CAMERA_TYPE_PPCS = 0x02;
	public static final int CAMERA_TYPE_PPCN = 0x03;

	public int version;
}
