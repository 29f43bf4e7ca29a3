package com.elvevik.plugins.breach;

import com.elvevik.api.repository.AbstractUUIDEntity;

/**
 * A clean breach check of a user's password: the SHA-1 suffix checked and the local hash of
 * username and password, kept per tenant. Its creation time says how long it still counts.
 */
public class BreachedPasswordResult extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	String username;

	String passwordHash;

	String localHash;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public String getLocalHash() {
		return localHash;
	}

	public void setLocalHash(String localHash) {
		this.localHash = localHash;
	}
}
