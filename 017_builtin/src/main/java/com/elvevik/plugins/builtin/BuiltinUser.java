/*
 * A User subtype for the built-in database that adds a password hash and a required-change flag.
 * The hash getter and both setters are package-private, so only this package can read the hash or
 * change either field.
 */
package com.elvevik.plugins.builtin;

import com.elvevik.api.user.User;

/**
 * A user held by the built-in database, with its hashed password.
 */
public class BuiltinUser extends User {

	private static final long serialVersionUID = 1L;

	private String passwordHash;
	private boolean passwordChangeRequired;

	String getPasswordHash() {
		return passwordHash;
	}

	void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public boolean isPasswordChangeRequired() {
		return passwordChangeRequired;
	}

	void setPasswordChangeRequired(boolean passwordChangeRequired) {
		this.passwordChangeRequired = passwordChangeRequired;
	}
}
