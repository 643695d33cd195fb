/*
 * Login result codes, where only success is 0 and every failure is negative.
 */
package com.fendavex.protocol.enumset;

/**
 * Declared out of numeric order: -1 is a wrong password, -2 an invalid user, and -3 and -4 mean
 * full.
 */
public class E_NET_LOGIN_STATE {
	public static final int LOGIN_INVALID = -2;// 用户无效
	public static final int LOGIN_PWD_ERROR = -1;// 密码错误
	public static final int LOGIN_SUCCESS = 0;// 登陆成功
	public static final int LOGIN_USER_FULL = -3;// 用户已满
	public static final int LOGIN_CONNECT_FULL = -4;// 连接已满
}
