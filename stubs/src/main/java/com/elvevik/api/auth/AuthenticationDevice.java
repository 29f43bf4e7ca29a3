/*
 * Stand-in for the platform that loads these plug-ins: a user's registered device of an
 * authenticator (an app, a key), named by the user.
 */
package com.elvevik.api.auth;

import com.elvevik.api.repository.PersonalNamedUUIDEntity;

public abstract class AuthenticationDevice extends PersonalNamedUUIDEntity {

	private static final long serialVersionUID = 1L;
}
