/*
 * Stand-in for the platform that loads these plug-ins: an administrator or a job has set a user's password. It carries the password part
 * hash from before the change. Its key is "setPassword".
 */
package com.elvevik.api.user;

public class SetPasswordEvent extends PasswordEvent {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "setPassword";

	private final String previousPasswordPartHash;

	public SetPasswordEvent(User user) {
		super(RESOURCE_KEY);
		setUsername(user.getUsername());
		this.previousPasswordPartHash = user instanceof PasswordEnabledUser p ? p.getPasswordPartHash() : "";
	}

	public String getPreviousPasswordPartHash() {
		return previousPasswordPartHash;
	}
}
