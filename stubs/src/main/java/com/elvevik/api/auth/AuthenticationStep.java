/*
 * Stand-in for the platform that loads these plug-ins: an authenticator as shown among the
 * authentication settings, with its settings page.
 */
package com.elvevik.api.auth;

public interface AuthenticationStep {

	String getResourceKey();

	boolean isIdentityStep();

	boolean isSecretStep();

	String getConfigurationPage();

	String getBundle();

	String getIcon();

	default String getIconGroup() {
		return "fa-solid";
	}

	boolean isReady();
}
