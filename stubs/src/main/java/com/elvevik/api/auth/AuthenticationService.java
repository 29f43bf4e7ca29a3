/*
 * Stand-in for the platform that loads these plug-ins: the sign-in in progress of the current
 * visitor (an AuthenticationState in the HTTP session), and its steps after authentication: the
 * post-authenticator pages whose requiresProcessing holds run in turn, then the session starts.
 */
package com.elvevik.api.auth;

import com.elvevik.api.app.App;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Page;
import com.elvevik.api.user.PasswordEnabledUserDatabase;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationService {

	static final String STATE = AuthenticationState.class.getName();

	@Autowired
	private UserService userService;

	public boolean hasAuthenticationState() {
		if (!Request.isAvailable()) {
			return false;
		}
		var http = Request.get().getSession(false);
		return http != null && http.getAttribute(STATE) != null;
	}

	/**
	 * The visitor's sign-in in progress; where there is none, an empty one (no user, nothing
	 * complete) that is not kept.
	 */
	public AuthenticationState getCurrentState() {
		if (hasAuthenticationState()) {
			return (AuthenticationState) Request.get().getSession(false).getAttribute(STATE);
		}
		return new AuthenticationState(null, null);
	}

	/**
	 * Begins the visitor's sign-in by the user under the policy, in place of any other.
	 */
	public AuthenticationState createAuthenticationState(AuthenticationPolicy policy, User user) {
		var state = new AuthenticationState(policy, user);
		state.setPasswordEnabled(userService.getDatabase(user) instanceof PasswordEnabledUserDatabase);
		Request.get().getSession(true).setAttribute(STATE, state);
		return state;
	}

	/**
	 * Ends the step just done: when the required authentication is done, the post-authenticator
	 * pages whose requiresProcessing holds are queued; in post-authentication, the page given (else
	 * the current one) is done. The result names the next page, or that the sign-in is finished.
	 */
	public AuthenticationResult completeAuthentication(AuthenticationState state, Optional<? extends Page> page) {
		if (state.getUser() == null) {
			throw new IllegalStateException("No user is signing in");
		}
		if (!state.inPostAuthentication()) {
			state.startPostAuthentication(App.beans(PostAuthenticatorPage.class).stream()
					.filter(p -> !state.getPostAuthenticationPages().contains(p))
					.filter(p -> p.requiresProcessing(state)).toList());
		} else if (!state.getPostAuthenticationPages().isEmpty()) {
			state.getPostAuthenticationPages().remove(page.isPresent() ? page.get() : state.getPostAuthenticationPages().get(0));
		}
		return new AuthenticationResult(state);
	}
}
