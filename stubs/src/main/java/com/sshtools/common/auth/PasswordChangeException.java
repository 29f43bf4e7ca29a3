/*
 * Stand-in for the maker's SSH library (com.sshtools.common.auth): the user must change the
 * password before signing in.
 */
package com.sshtools.common.auth;

public class PasswordChangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public PasswordChangeException(String message) {
		super(message);
	}
}
