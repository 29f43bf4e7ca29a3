/*
 * Stand-in for the platform that loads these plug-ins: the user a sign-in goes on with when the
 * username given is unknown, so that the pages do not tell that it is unknown; it never passes.
 */
package com.elvevik.api.user;

public class FakeUser extends User {

	private static final long serialVersionUID = 1L;

	public FakeUser(String username) {
		setUsername(username);
	}
}
