/*
 * Stand-in for the platform that loads these plug-ins: a page a user is sent to after
 * authenticating and before the session starts, where requiresProcessing holds. The page ends its
 * turn itself, with AuthenticationService.completeAuthentication.
 */
package com.elvevik.api.auth;

import com.elvevik.api.ui.Page;
import com.elvevik.api.user.User;

public interface PostAuthenticatorPage extends Page {

	boolean requiresProcessing(AuthenticationPolicy policy, User user);
}
