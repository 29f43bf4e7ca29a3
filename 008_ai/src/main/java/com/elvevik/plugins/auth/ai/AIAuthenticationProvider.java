/*
 * Declares the AI Verify authenticator as a PF4J extension, identified by a fixed UUID and
 * resource key that both AI pages reuse. It captures a secret rather than an identity, allows a
 * single credential and reports no management URI. hasSufficientCredentials returns false for
 * every user.
 */
package com.elvevik.plugins.auth.ai;

import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.user.User;

import org.pf4j.Extension;

@Extension
public class AIAuthenticationProvider implements AuthenticationProvider {

	public static final String AI_AUTHENTICATOR_UUID = "8e5dd393-e46b-4044-a2e1-805a873be315";
	public static final String AI_AUTHENTICATOR_RESOURCE_KEY = "aiVerify";

	@Override
	public boolean hasSufficientCredentials(User user) {
		return false;
	}

	@Override
	public boolean supportsMultipleCredentials() {
		return false;
	}

	@Override
	public String getAuthenticatorUUID() {
		return AI_AUTHENTICATOR_UUID;
	}

	@Override
	public String getAuthenticatorKey() {
		return AI_AUTHENTICATOR_RESOURCE_KEY;
	}

	@Override
	public boolean isSecretCapture() {
		return true;
	}

	@Override
	public boolean isIdentityCapture() {
		return false;
	}

	@Override
	public String getName() {
		return "AI Verify";
	}

	@Override
	public String getManagementUri() {
		return null;
	}

}
