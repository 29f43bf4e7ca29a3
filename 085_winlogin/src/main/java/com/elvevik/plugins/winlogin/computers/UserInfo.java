/*
 * Plain data holder describing a user to a computer. The username-only factory sets every other
 * text field to an empty string and clears the directory flag. The User factory copies the
 * username and name, takes the password part hash only from PasswordEnabledUser instances, and
 * sets isActiveDirectory only for WindowsUser instances.
 */
package com.elvevik.plugins.winlogin.computers;

import com.elvevik.api.user.PasswordEnabledUser;
import com.elvevik.api.user.User;
import com.elvevik.plugins.windows.users.WindowsUser;

public class UserInfo {

	String username;
	String name;
	/**
	 * Policies arrive as one ready-made string from the caller; nothing in this class builds or
	 * parses them.
	 */
	String policies;
	String passwordPartHash;
	boolean isActiveDirectory;

	public static UserInfo from(String username) {
		var u = new UserInfo();
		u.username = username;
		u.name = "";
		u.policies = "";
		u.passwordPartHash = "";
		u.isActiveDirectory = false;
		return u;
	}
	
	public static UserInfo from(User user, String policies) {
		var u = new UserInfo();
		u.username = user.getUsername();
		u.name = user.getName();
		u.policies = policies;
		u.passwordPartHash = user instanceof PasswordEnabledUser pu ? pu.getPasswordPartHash() : "";
		u.isActiveDirectory = user instanceof WindowsUser; 
		return u;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPolicies() {
		return policies;
	}

	public void setPolicies(String policies) {
		this.policies = policies;
	}

	public String getPasswordPartHash() {
		return passwordPartHash;
	}

	public void setPasswordPartHash(String passwordPartHash) {
		this.passwordPartHash = passwordPartHash;
	}

	public boolean isActiveDirectory() {
		return isActiveDirectory;
	}

	public void setActiveDirectory(boolean isActiveDirectory) {
		this.isActiveDirectory = isActiveDirectory;
	}
}
