/*
 * Record-type bit flags that can be OR-ed together, so motion plus external alarm gives 0x02 |
 * 0x04 = 0x06.
 */
package com.fendavex.protocol.enumset;

public class E_NET_REC_TYPE {
	public static final int E_NET_REC_TYPE_SCHED = (1 << 0); // 计划录像（0x01）
	public static final int E_NET_REC_TYPE_MOTION = (1 << 1); // 动检报警（0x02）
	public static final int E_NET_REC_TYPE_ALARM = (1 << 2); // 外部报警（0x04）
	public static final int E_NET_REC_TYPE_CMD = (1 << 3); // 命令录像（0x08）
	public static final int E_NET_REC_TYPE_MANU = (1 << 4); // 手动录像（0x10）
	/**
	 * Combines the SCHED and MANU bits: 0x01 | 0x10 = 0x11.
	 */
	public static final int E_NET_REC_TYPE_SCHED_2 = (1 << 0 | 1 << 4); // 计划录像（0x11）
	/**
	 * 0xFF sets bits 0 to 7, which covers more than the five single flags defined above.
	 */
	public static final int E_NET_REC_TYPE_ALL = 0xFF; // 所有类型的明细（0xFF）
}
