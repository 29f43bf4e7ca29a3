/*
 * Stand-in for the platform that loads these plug-ins: a page a user is sent to after
 * authenticating and before the session starts, where requiresProcessing holds. The page ends its
 * turn itself, with AuthenticationService.completeAuthentication.
 */
package com.elvevik.api.auth;

import com.elvevik.api.ui.Page;
import com.elvevik.api.user.User;

public interface PostAuthenticatorPage extends Page {

	default boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		return false;
	}

	/**
	 * Asked of each page; a page answers in this form or the one above.
	 */
	default boolean requiresProcessing(AuthenticationState state) {
		return requiresProcessing(state.getPolicy(), state.getUser());
	}
}
