/*
 * Stand-in for the platform that loads these plug-ins: a user has changed their own password. It carries the password part
 * hash from before the change. Its key is "changePassword".
 */
package com.elvevik.api.user;

public class ChangePasswordEvent extends PasswordEvent {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "changePassword";

	private final String previousPasswordPartHash;

	public ChangePasswordEvent(User user) {
		super(RESOURCE_KEY);
		setUsername(user.getUsername());
		this.previousPasswordPartHash = user instanceof PasswordEnabledUser p ? p.getPasswordPartHash() : "";
	}

	public String getPreviousPasswordPartHash() {
		return previousPasswordPartHash;
	}
}
