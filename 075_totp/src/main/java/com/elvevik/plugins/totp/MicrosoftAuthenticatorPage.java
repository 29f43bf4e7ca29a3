/*
 * Authentication page for the Microsoft variant. It hands TotpAuthenticatorPage the Microsoft
 * provider and repeats that provider's UUID and device key, so page and provider resolve to the
 * same devices and the same pending session entry.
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
public class MicrosoftAuthenticatorPage extends TotpAuthenticatorPage {


	@Autowired
	private MicrosoftAuthenticationProvider msProvider;
	
	@Override
	protected CodeAuthenticationProvider getProvider() {
		return msProvider;
	}
	
	@Override
	public String getAuthenticatorUUID() {
		// Must equal the UUID returned by MicrosoftAuthenticationProvider.
		return "ce0da89a-7287-4c75-8baa-eddb2d42a696";
	}
	
	@Override
	public String getUri() {
		return "microsoft-authenticator";
	}

	@Override
	protected String getDeviceResourceKey() {
		return "microsoftAuthenticator";
	}

	@Override
	public String getIconGroup() {
		return "fa-brands";
	}

	@Override
	public String getIcon() {
		return "fa-microsoft";
	}

}
