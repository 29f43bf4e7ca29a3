/*
 * Stand-in for the platform that loads these plug-ins: where a sign-in goes after a completed step,
 * to the next post-authenticator page or, when none is left, into its session.
 */
package com.elvevik.api.auth;

import com.elvevik.api.app.App;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.UriRedirect;

import jakarta.servlet.http.HttpServletRequest;

public class AuthenticationResult {

	private final AuthenticationState state;

	AuthenticationResult(AuthenticationState state) {
		this.state = state;
	}

	private boolean isFinished() {
		return state.getPostAuthenticationPages().isEmpty();
	}

	/**
	 * When the sign-in is finished, starts the user's session (idle timeout in seconds) in place of
	 * the sign-in; either way gives the redirect to follow: the home page or the next page.
	 */
	public Redirect maybeAttachToSession(HttpServletRequest request, int timeout) {
		if (!isFinished()) {
			return new PageRedirect(state.getPostAuthenticationPages().get(0));
		}
		App.bean(SessionUtils.class).startSession(state.getUser(), App.bean(TenantService.class).getCurrentTenant());
		request.getSession().setMaxInactiveInterval(timeout);
		return new UriRedirect("/app/ui/");
	}
}
