/*
 * Stand-in for the platform that loads these plug-ins: the policy of a temporary authentication,
 * one check of a signed-in user by the authenticators given, which then returns to returnTo.
 */
package com.elvevik.api.auth;

public class TemporaryAuthenticationPolicy extends AuthenticationPolicy {

	private static final long serialVersionUID = 1L;

	private final String returnTo;

	/**
	 * The policy of a one-off sign-in of a user not signed in, which starts the user's session.
	 */
	public TemporaryAuthenticationPolicy() {
		this.returnTo = null;
	}

	TemporaryAuthenticationPolicy(String name, String returnTo) {
		setName(name);
		this.returnTo = returnTo;
	}

	@Override
	public boolean isTemporary() {
		return true;
	}

	public String getReturnTo() {
		return returnTo;
	}
}
