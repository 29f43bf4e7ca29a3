package com.elvevik.plugins.windows.users;

/**
 * A change of an import group's members since a date (JAD-GetIncData): the group, ADD or DEL,
 * and the user.
 */
public class ADChange extends ADObject {

	private String g;

	private String action;

	private ADUser user;

	public String getG() {
		return g;
	}

	public String getAction() {
		return action;
	}

	public ADUser getUser() {
		return user;
	}
}
