/*
 * Binds the shared TOTP logic to the googleAuthenticator key, which stored devices and
 * GoogleAuthenticatorPage must repeat exactly.
 */
package com.elvevik.plugins.totp;

import org.springframework.stereotype.Component;

@Component
public class GoogleAuthenticationProvider extends AbstractTotpProvider {

	public static final String RESOURCE_KEY = "totp";
	
	@Override
	public String getAuthenticatorKey() {
		return "googleAuthenticator";
	}
	
	@Override
	public String getName() {
		return "Google Authenticator";
	}

	@Override
	public String getAuthenticatorUUID() {
		return "97c67079-edcc-4a4b-8e27-c1d57887c47f";
	}
}
