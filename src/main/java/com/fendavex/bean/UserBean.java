/*
 * Holds an array of UserInfoBean sized by CMD_TYPE.PPCS_MAX_USER_NUM whose slots start null, and
 * the getter returns that same array while the setter replaces it unchecked.
 */
package com.fendavex.bean;

import com.fendavex.protocol.enumset.CMD_TYPE;

import java.io.Serializable;

public class UserBean implements Serializable {

	private static final long serialVersionUID = 3241759633020933111L;

	private UserInfoBean[] userInfoBeans;

	public UserBean() {
		userInfoBeans = new UserInfoBean[CMD_TYPE.PPCS_MAX_USER_NUM];
	}

	public UserInfoBean[] getUserInfoBeans() {
		return userInfoBeans;
	}

	public void setUserInfoBeans(UserInfoBean[] userInfoBeans) {
		this.userInfoBeans = userInfoBeans;
	}

}
