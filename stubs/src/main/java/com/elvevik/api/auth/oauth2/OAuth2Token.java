/*
 * Stand-in for the platform that loads these plug-ins: an access token granted to a user, with its
 * scopes, expiry (epoch milliseconds), tenant and the thumbprint of the DPoP key it is bound to.
 */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;

import java.util.Collection;
import java.util.List;

public class OAuth2Token {

	private final String uuid;
	private final String value;
	private final User owner;
	private final Tenant tenant;
	private final List<String> scopes;
	private final long expires;
	private final String jkt;

	public OAuth2Token(String uuid, String value, User owner, Tenant tenant, Collection<String> scopes, long expires,
			String jkt) {
		this.uuid = uuid;
		this.value = value;
		this.owner = owner;
		this.tenant = tenant;
		this.scopes = List.copyOf(scopes);
		this.expires = expires;
		this.jkt = jkt;
	}

	public String getUuid() {
		return uuid;
	}

	public String getValue() {
		return value;
	}

	public User getOwner() {
		return owner;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public List<String> getScopes() {
		return scopes;
	}

	public long getExpires() {
		return expires;
	}

	public String getJkt() {
		return jkt;
	}
}
