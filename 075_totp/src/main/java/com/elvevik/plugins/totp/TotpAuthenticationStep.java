/*
 * Declares TOTP as a secret-checking authentication step, not an identity step, configured at
 * /app/ui/authentication-module/totpConfiguration.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.auth.AuthenticationStep;

import org.pf4j.Extension;

@Extension
public class TotpAuthenticationStep implements AuthenticationStep {

	@Override
	public String getResourceKey() {
		return "totpConfiguration";
	}

	@Override
	public boolean isIdentityStep() {
		return false;
	}

	@Override
	public boolean isSecretStep() {
		return true;
	}

	@Override
	public String getConfigurationPage() {
		return String.format("/app/ui/authentication-module/%s", getResourceKey());
	}

	@Override
	public String getBundle() {
		return "totp";
	}

	@Override
	public String getIcon() {
		return "fa-mobile-retro";
	}

	@Override
	public boolean isReady() {
		// Always reports ready; no configuration is checked here.
		return true;
	}

}
