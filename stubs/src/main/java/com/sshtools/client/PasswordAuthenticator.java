/*
 * Stand-in for the maker's SSH library (com.sshtools.client): signs in with a password.
 */
package com.sshtools.client;

public class PasswordAuthenticator implements ClientAuthenticator {

	private final String password;

	public PasswordAuthenticator(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
