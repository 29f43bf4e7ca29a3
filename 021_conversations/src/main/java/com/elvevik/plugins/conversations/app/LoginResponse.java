package com.elvevik.plugins.conversations.app;

import com.elvevik.api.user.User;

/**
 * The mobile app's sign-in answer: the token it passes with each later call, and who signed in.
 */
public class LoginResponse {

	private final String token;
	private final String name;
	private final String email;

	public LoginResponse(User user, String token) {
		this.token = token;
		this.name = user.getName();
		this.email = user.getEmail();
	}

	public String getToken() {
		return token;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
