/*
 * Stand-in for the platform that loads these plug-ins: the policy of the sign-in at /app/ui/login,
 * where the user gives username and password.
 */
package com.elvevik.api.auth;

public class LoginAuthenticationPolicy extends AuthenticationPolicy {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isLoginPolicy() {
		return true;
	}

	@Override
	public Boolean getPasswordProvided() {
		return true;
	}
}
