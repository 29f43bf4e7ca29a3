/*
 * Status result for a UserInfo resource that adds an integer login status to the success flag and
 * message of ResourceStatus.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.json.ResourceStatus;
import com.elvevik.plugins.winlogin.computers.UserInfo;

public class UserStatus extends ResourceStatus<UserInfo> {

	private static final long serialVersionUID = -9174936204475682416L;
	
	int loginStatus;

	public UserStatus(boolean success, String message) {
		super(success, message);
	}
	
	/**
	 * Success is set after super(resource); the message constructor leaves loginStatus at 0.
	 */
	public UserStatus(boolean success, UserInfo resource, int loginStatus) {
		super(resource);
		setSuccess(success);
		this.loginStatus = loginStatus;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}

}
