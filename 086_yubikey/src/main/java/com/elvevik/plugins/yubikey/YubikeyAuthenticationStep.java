/*
 * Describes the YubiKey step: a secret step, never an identity step, always ready, and configured
 * through a module page keyed by the configuration's resource key.
 */
package com.elvevik.plugins.yubikey;

import com.elvevik.api.auth.AuthenticationStep;

import org.pf4j.Extension;

@Extension
public class YubikeyAuthenticationStep implements AuthenticationStep {
	@Override
	public String getResourceKey() {
		return YubikeyConfiguration.RESOURCE_KEY;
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
		// Gives "/app/ui/authentication-module/yubikeyConfig".
		return String.format("/app/ui/authentication-module/%s", YubikeyConfiguration.RESOURCE_KEY);
	}
	@Override
	public String getBundle() {
		return YubikeyConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getIcon() {
		return "fa-usb-drive";
	}

	@Override
	public boolean isReady() {
		return true;
	}

}
