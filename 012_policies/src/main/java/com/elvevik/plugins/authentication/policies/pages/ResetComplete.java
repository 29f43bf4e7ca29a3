package com.elvevik.plugins.authentication.policies.pages;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The end of a password reset: tells the user the password is changed and ends the reset, so that
 * the next visit to the login page signs in as usual.
 */
@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = "i18n")
public class ResetComplete extends HtmlPage {

	@Autowired
	private AuthenticationService authenticationService;

	@Override
	public String getUri() {
		return "reset-complete";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) {
		authenticationService.clearAuthenticationState();
	}
}
