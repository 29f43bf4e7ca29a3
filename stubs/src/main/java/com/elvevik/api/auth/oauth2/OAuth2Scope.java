/*
 * Stand-in for the platform that loads these plug-ins: a scope an OAuth2 client may ask for; its
 * permissions are checked as the token is granted.
 */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.user.User;

import java.util.Optional;

public interface OAuth2Scope {

	String getId();

	default String getBundle() {
		return getId();
	}

	/**
	 * Refuses the grant of the scope to the user.
	 */
	default void verifyPermissions(Optional<OAuth2Request> oauthRequest, User user) throws AccessDeniedException {
	}
}
