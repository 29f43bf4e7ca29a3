package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.template.ObjectDefinition;

/**
 * The policy of a self-service password reset: the visitor gives a username alone, passes the
 * policy's authenticators, then sets a new password.
 */
@ObjectDefinition(resourceKey = PasswordResetAuthenticationPolicy.RESOURCE_KEY, bundle = "authenticationPolicy")
public class PasswordResetAuthenticationPolicy extends AuthenticationPolicy {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "passwordResetPolicy";
}
