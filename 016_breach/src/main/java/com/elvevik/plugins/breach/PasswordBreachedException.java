package com.elvevik.plugins.breach;

/**
 * The password is found in breach data; the message says so to the user.
 */
public class PasswordBreachedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PasswordBreachedException(String message) {
		super(message);
	}
}
