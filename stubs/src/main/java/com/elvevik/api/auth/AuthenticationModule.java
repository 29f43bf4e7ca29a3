/*
 * Stand-in for the platform that loads these plug-ins: an authenticator as a policy names it, by
 * the UUID of its AuthenticationProvider.
 */
package com.elvevik.api.auth;

import com.elvevik.api.repository.UUIDReference;

public class AuthenticationModule extends UUIDReference {

	private static final long serialVersionUID = 1L;

	private String resourceKey;
	private boolean requiresPhoneNumber;

	public AuthenticationModule() {
	}

	public AuthenticationModule(AuthenticationProvider provider) {
		super(provider.getAuthenticatorUUID(), provider.getName());
		this.resourceKey = provider.getAuthenticatorKey();
	}

	public String getResourceKey() {
		return resourceKey;
	}

	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}

	public boolean isRequiresPhoneNumber() {
		return requiresPhoneNumber;
	}

	public void setRequiresPhoneNumber(boolean requiresPhoneNumber) {
		this.requiresPhoneNumber = requiresPhoneNumber;
	}
}
