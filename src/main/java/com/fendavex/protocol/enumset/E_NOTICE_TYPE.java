/*
 * Notice kinds 0 to 3 paired with CMD_TYPE's NOTICE_* codes, which skip 0x7D3, so no single offset
 * maps one set onto the other.
 */
package com.fendavex.protocol.enumset;

public class E_NOTICE_TYPE {

	public static final int E_NOTICE_SD_STATUS = 0;
	public static final int E_NOTICE_ALARM_MD = 1; // 移动侦测报警时状态
	public static final int E_NOTICE_BUTTON_STATUS = 2; // 传感器按钮状态改变
	public static final int E_NOTICE_VOLTA_STATUS = 3;// 电压状态改变

}
