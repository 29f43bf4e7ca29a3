/*
 * Declares YubiKey as a secret-capture authenticator that allows several credentials per user. A
 * user has enough credentials when at least one personal object with the "yubikeys" resource key
 * exists for them. It shares its UUID and key with the page and device types.
 */
package com.elvevik.plugins.yubikey;

import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.user.User;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class YubikeyAuthenticationProvider implements AuthenticationProvider {

	@Autowired
	private PersonalObjectDatabase<YubikeyDevice> yubikeyDevices;

	@Override
	public boolean hasSufficientCredentials(User user) {
		// Same count query as YubikeyServiceImpl.hasDevice: personal objects of this user whose
		// resourceKey is "yubikeys".
		return yubikeyDevices.getPersonalObjectCount(
				YubikeyDevice.class, 
				user, 
				SearchField.eq("resourceKey", YubikeyDevice.RESOURCE_KEY)) > 0;
	}

	@Override
	public boolean supportsMultipleCredentials() {
		return true;
	}
	
	@Override
	public String getAuthenticatorUUID() {
		// Ties the provider to the page through the shared UUID.
		return YubikeyAuthenticationPage.AUTHENTICATOR_UUID;
	}

	@Override
	public String getAuthenticatorKey() {
		return YubikeyDevice.RESOURCE_KEY;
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
		return "Yubkiey";
	}

	@Override
	public String getManagementUri() {
		return "/app/ui/search/authenticationDevices";
	}

}
