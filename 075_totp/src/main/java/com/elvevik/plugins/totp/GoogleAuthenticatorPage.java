/*
 * Authentication page for the Google variant. It hands TotpAuthenticatorPage the Google provider
 * and repeats that provider's UUID and device key, so page and provider resolve to the same
 * devices and the same pending session entry.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.plugins.authentication.code.CodeAuthenticationProvider;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class GoogleAuthenticatorPage extends TotpAuthenticatorPage {

	@Autowired
	private GoogleAuthenticationProvider googleProvider;
	
	@Override
	protected CodeAuthenticationProvider getProvider() {
		return googleProvider;
	}

	@Override
	public String getAuthenticatorUUID() {
		// Must equal the UUID returned by GoogleAuthenticationProvider.
		return "97c67079-edcc-4a4b-8e27-c1d57887c47f";
	}
	
	@Override
	public String getUri() {
		return "google-authenticator";
	}

	@Override
	protected String getDeviceResourceKey() {
		return "googleAuthenticator";
	}

	@Override
	public String getIconGroup() {
		return "fa-brands";
	}

	@Override
	public String getIcon() {
		return "fa-google";
	}
	
}
