/*
 * Binds the shared TOTP logic to the microsoftAuthenticator key, which stored devices and
 * MicrosoftAuthenticatorPage must repeat exactly.
 */
package com.elvevik.plugins.totp;

import org.springframework.stereotype.Component;

@Component
public class MicrosoftAuthenticationProvider extends AbstractTotpProvider {

	@Override
	public String getAuthenticatorUUID() {
		return "ce0da89a-7287-4c75-8baa-eddb2d42a696";
	}


	@Override
	public String getAuthenticatorKey() {
		return "microsoftAuthenticator";
	}

	@Override
	public String getName() {
		return "Microsoft Authenticator";
	}

}
