/*
 * A plain serializable holder of one user slot: the enable flag, name, password, userRight and
 * sid, each with a getter and setter and none of them checked.
 */
package com.fendavex.bean;

import java.io.Serializable;

/**
 * One user slot of the camera; enable 1 marks a slot in use.
 */
public class UserInfoBean implements Serializable {

	private static final long serialVersionUID = 545363681616962640L;

	private int enable;
	private String userName;
	private String password;
	private int userRight;
	private int sid;

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getUserRight() {
		return userRight;
	}

	public void setUserRight(int userRight) {
		this.userRight = userRight;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	@Override
	public String toString() {
		// Leaves out the password and sid, so logging the bean never prints the password.
		return "UserInfoBean[enable=" + enable + ", userName=" + userName + ", userRight=" + userRight + "]";
	}
}
