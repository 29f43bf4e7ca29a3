/*
 * Stand-in for the platform that loads these plug-ins: the policy of the sign-in at /app/ui/login,
 * where the user gives username and password, then passes the policy's authenticators. An
 * administrator stores one through the objects API (userLoginPolicy); with none stored, the
 * password alone signs in.
 */
package com.elvevik.api.auth;

import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = LoginAuthenticationPolicy.RESOURCE_KEY, bundle = "authenticationPolicy")
public class LoginAuthenticationPolicy extends AuthenticationPolicy {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "userLoginPolicy";

	@Override
	public boolean isLoginPolicy() {
		return true;
	}

	@Override
	public Boolean getPasswordProvided() {
		return true;
	}
}
