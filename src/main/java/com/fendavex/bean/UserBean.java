package com.fendavex.bean;

import java.io.Serializable;

public class UserBean implements Serializable {

	private static final long serialVersionUID = 3241759633020933111L;

	private UserInfoBean[] userInfoBeans;

	/**
	 * Eight slots, each null until a UserInfoBean is stored there.
	 */
	public UserBean() {
		userInfoBeans = new UserInfoBean[8];
	}

	public UserInfoBean[] getUserInfoBeans() {
		return userInfoBeans;
	}

	public void setUserInfoBeans(UserInfoBean[] userInfoBeans) {
		this.userInfoBeans = userInfoBeans;
	}

}
