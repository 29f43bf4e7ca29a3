/*
 * Stand-in for the platform that loads these plug-ins: a client's request for a token of some scopes.
 */
package com.elvevik.api.auth.oauth2;

import java.util.Collection;

public class OAuth2Request {

	private final String clientId;
	private final Collection<String> scopes;

	public OAuth2Request(String clientId, Collection<String> scopes) {
		this.clientId = clientId;
		this.scopes = scopes;
	}

	public String getClientId() {
		return clientId;
	}

	public Collection<String> getScopes() {
		return scopes;
	}
}
