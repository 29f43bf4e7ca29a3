package com.elvevik.plugins.email;

import com.elvevik.api.user.User;

/**
 * One addressee of a mail: a name (may be null) and an e-mail address.
 */
public class RecipientHolder {

	private final String name;
	private final String email;

	public RecipientHolder(User user) {
		this(user.getName(), user.getEmail());
	}

	public RecipientHolder(String email) {
		this(null, email);
	}

	public RecipientHolder(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
