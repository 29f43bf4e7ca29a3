/*
 * Plugs passkeys into the sign-in framework as an authenticator registered under the
 * passkeyDevices key. A user counts as ready for it once PasskeyService finds at least one stored
 * passkey for them, and a user may hold several. At startup it registers PasskeyAuthenticationPage
 * as the page where the passkey step is done.
 */
package com.elvevik.plugins.passkey;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.passkey.ui.PasskeyAuthenticationPage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Passkeys as an authenticator (key passkeyDevices), done on PasskeyAuthenticationPage.
 */
@Component
public class PasskeyAuthenticationProvider implements AuthenticationProvider, StartupAware {

	@Autowired
	private PasskeyService passkeyService;

	@Autowired
	private AuthenticationService authenticationService;

	@Override
	public String getAuthenticatorUUID() {
		return PasskeyAuthenticationPage.AUTHENTICATOR_UUID;
	}

	@Override
	public String getAuthenticatorKey() {
		return PasskeyDevice.RESOURCE_KEY;
	}

	@Override
	public String getName() {
		return "Passkey";
	}

	@Override
	public boolean hasSufficientCredentials(User user) {
		return passkeyService.hasPasskey(user);
	}

	@Override
	public boolean supportsMultipleCredentials() {
		return true;
	}

	/**
	 * It proves the secret but does not name the user; the assertion methods in PasskeyService
	 * need the user to be known already.
	 */
	@Override
	public boolean isSecretCapture() {
		return true;
	}

	@Override
	public boolean isIdentityCapture() {
		return false;
	}

	/**
	 * The page is bound to this provider only once the application has started, through the
	 * authentication service.
	 */
	@Override
	public void onApplicationStartup() {
		authenticationService.registerAuthenticationPage(this, PasskeyAuthenticationPage.class);
	}
}
