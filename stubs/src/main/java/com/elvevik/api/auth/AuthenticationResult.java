/*
 * Stand-in for the platform that loads these plug-ins: where a sign-in goes after a completed step:
 * to the next authenticator's page, to the next post-authenticator page or, when none is left, into
 * its session (a temporary authentication of a signed-in user returns to where it began; a policy
 * of another kind, but a one-off temporary one, ends at its finish page, which takes the finished
 * sign-in, else at the login page).
 */
package com.elvevik.api.auth;

import com.elvevik.api.app.App;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.UriRedirect;

import jakarta.servlet.http.HttpServletRequest;

public class AuthenticationResult {

	private final AuthenticationState state;

	AuthenticationResult(AuthenticationState state) {
		this.state = state;
	}

	private boolean isFinished() {
		return state.getAuthenticators().isEmpty() && state.getPostAuthenticationPages().isEmpty();
	}

	/**
	 * When the sign-in is finished, starts the user's session (idle timeout in seconds) in place of
	 * the sign-in; either way gives the redirect to follow: the home page or the next page.
	 */
	public Redirect maybeAttachToSession(HttpServletRequest request, int timeout) {
		if (!isFinished()) {
			return state.nextRedirectOrFinish(null);
		}
		var service = App.bean(AuthenticationService.class);
		if (state.getPolicy() instanceof TemporaryAuthenticationPolicy temporary && temporary.getReturnTo() != null) {
			service.clearAuthenticationState();
			return new UriRedirect(temporary.getReturnTo());
		}
		if (!state.getPolicy().isLoginPolicy() && !state.getPolicy().isTemporary()) {
			if (state.getFinishRedirect() != null) {
				return state.getFinishRedirect();
			}
			service.clearAuthenticationState();
			return new UriRedirect("/app/ui/login");
		}
		service.clearAuthenticationState();
		App.bean(SessionUtils.class).startSession(state.getUser(), App.bean(TenantService.class).getCurrentTenant());
		request.getSession().setMaxInactiveInterval(timeout);
		return state.getFinishRedirect() != null ? state.getFinishRedirect() : new UriRedirect("/app/ui/");
	}
}
