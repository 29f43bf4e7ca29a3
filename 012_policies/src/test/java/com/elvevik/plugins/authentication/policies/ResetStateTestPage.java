package com.elvevik.plugins.authentication.policies;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.authentication.policies.reset.PasswordResetAuthenticationPolicy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A page of the tests: begins a sign-in under the password reset policy, as GET
 * /start-password-reset does once its licence check passes, so that the steps behind that check
 * can be tried.
 */
@Component
public class ResetStateTestPage extends HtmlPage {

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private AuthenticationPolicyService policyService;

	@Override
	public String getUri() {
		return "test-start-reset";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) {
		authenticationService.createAuthenticationState(policyService.getDefaultPolicy(PasswordResetAuthenticationPolicy.class));
		throw new UriRedirect("/app/ui/login");
	}
}
