/*
 * Stand-in for the platform that loads these plug-ins: an authenticator (a bean), known by its UUID
 * and key; its pages are registered with AuthenticationService.registerAuthenticationPage.
 */
package com.elvevik.api.auth;

import com.elvevik.api.user.User;

public interface AuthenticationProvider {

	String getAuthenticatorUUID();

	String getAuthenticatorKey();

	String getName();

	boolean hasSufficientCredentials(User user);

	boolean supportsMultipleCredentials();

	boolean isSecretCapture();

	boolean isIdentityCapture();

	/**
	 * Where a signed-in user adds a credential: a POST of authenticator (the key) and returnTo.
	 */
	default String getEnrollmentUri() {
		return "/app/api/start-temporary-auth";
	}

	default String getManagementUri() {
		return null;
	}

	default boolean supportsUserManagement() {
		return true;
	}

	/**
	 * True where a user may reset the credentials they hold.
	 */
	default boolean supportsCredentialReset() {
		return true;
	}
}
