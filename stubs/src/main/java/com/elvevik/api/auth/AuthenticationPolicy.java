/*
 * Stand-in for the platform that loads these plug-ins: a policy saying how a user authenticates.
 * The post-authenticator pages are asked, with the policy in force, whether they must run.
 */
package com.elvevik.api.auth;

import com.elvevik.api.repository.AbstractUUIDEntity;

public abstract class AuthenticationPolicy extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * True for the policy of the sign-in at /app/ui/login.
	 */
	public boolean isLoginPolicy() {
		return false;
	}

	/**
	 * True where the user gives a password under this policy.
	 */
	public Boolean getPasswordProvided() {
		return false;
	}
}
