/*
 * Spring service that describes security-question authentication to the platform. It reports
 * sufficient credentials for every user, a single credential, a secret rather than an identity
 * capture, and the search page for managing questions. At application startup it registers
 * SecurityQuestionAuthenticationPage with the AuthenticationService.
 */
package com.elvevik.plugins.securityQuestions;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.securityQuestions.page.SecurityQuestionAuthenticationPage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecurityQuestionAuthenticationProviderImpl implements
		SecurityQuestionAuthenticationProvider, StartupAware {

	@Autowired
	private AuthenticationService authenticationService;

	/**
	 * The bean's own interface type is injected so that registration passes the container's bean
	 * for this interface rather than this.
	 */
	@Autowired
	private SecurityQuestionAuthenticationProvider securityQuestionAuthenticationProvider;

	@Override
	public boolean hasSufficientCredentials(User user) {
		return true;
	}
	
	@Override
	public boolean supportsMultipleCredentials() {
		return false;
	}


	@Override
	public String getManagementUri() {
		return "/app/ui/search/securityQuestions";
	}

	@Override
	public String getAuthenticatorUUID() {
		return AUTHENTICATOR_UUID;
	}

	@Override
	public String getAuthenticatorKey() {
		return SECURITY_QUESTION_AUTHENTICATION;
	}

	@Override
	public boolean isSecretCapture() {
		return true;
	}

	@Override
	public boolean isIdentityCapture() {
		return false;
	}

	@Override
	public String getName() {
		return "Security Question Authentication";
	}

	@Override
	public void onApplicationStartup() {

		// Registration happens at startup, so the page is known to the authentication service
		// before any login flow asks for it.
		authenticationService.registerAuthenticationPage(securityQuestionAuthenticationProvider,
				 SecurityQuestionAuthenticationPage.class);
	}

}
