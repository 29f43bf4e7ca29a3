/*
 * Stand-in for the platform that loads these plug-ins: what an avatar is asked for (the user it
 * shows).
 */
package com.elvevik.api.avatar;

import com.elvevik.api.user.User;

public class AvatarRequest {

	private final User user;

	private AvatarRequest(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public static class Builder {

		private User user;

		public Builder forUser(User user) {
			this.user = user;
			return this;
		}

		public AvatarRequest build() {
			return new AvatarRequest(user);
		}
	}
}
