/*
 * Stand-in for the platform that loads these plug-ins: a user's password has just been verified.
 * Its key is "verifyPassword".
 */
package com.elvevik.api.user;

public class VerifyPasswordEvent extends PasswordEvent {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "verifyPassword";

	private final User user;
	private final transient char[] password;

	public VerifyPasswordEvent(User user, char[] password) {
		super(RESOURCE_KEY);
		this.user = user;
		this.password = password;
	}

	public User getUser() {
		return user;
	}

	public char[] getPassword() {
		return password;
	}
}
