/*
 * Describes email code entry to the login flow as a secret step rather than an identity step,
 * always ready. It shares the plugin's resource key as both its key and its message bundle, and
 * links to the configuration record's settings page.
 */
package com.elvevik.plugins.authentication.email.ui;

import com.elvevik.api.auth.AuthenticationStep;
import com.elvevik.plugins.authentication.email.EmailAuthentication;
import com.elvevik.plugins.authentication.email.EmailAuthenticationConfiguration;

import org.pf4j.Extension;

@Extension
public class EmailAuthenticationStep implements AuthenticationStep {

	@Override
	public String getResourceKey() {
		return EmailAuthentication.RESOURCE_KEY;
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
		// Built from the configuration record's key, giving
		// /app/ui/authentication-module/emailAuthenticationConfiguration.
		return String.format("/app/ui/authentication-module/%s", EmailAuthenticationConfiguration.RESOURCE_KEY);
	}

	@Override
	public String getBundle() {
		return EmailAuthentication.RESOURCE_KEY;
	}

	@Override
	public String getIcon() {
		return "fa-envelope-open";
	}

	@Override
	public boolean isReady() {
		return true;
	}

}
