/*
 * Plugin extension that declares security questions as an authentication step. The step collects a
 * secret, not an identity, and is always ready. It is keyed by the securityQuestions resource key
 * and uses the question icon.
 */
package com.elvevik.plugins.securityQuestions;

import com.elvevik.api.auth.AuthenticationStep;

import org.pf4j.Extension;

@Extension
public class SecurityQuestionAuthenticationStep implements AuthenticationStep {

	@Override
	public String getResourceKey() {
		return SecurityQuestion.RESOURCE_KEY;
	}

	@Override
	public boolean isIdentityStep() {
		return false;
	}

	@Override
	public boolean isSecretStep() {
		return true;
	}

	
	@Override
	public String getConfigurationPage() {
		// Produces "/app/ui/authentication-module/securityQuestionConfiguration".
		return String.format("/app/ui/authentication-module/%s", "securityQuestionConfiguration");
	}

	@Override
	public String getBundle() {
		return "securityQuestions";
	}

	@Override
	public String getIcon() {
		return "fa-question";
	}
	
	@Override
	public boolean isReady() {
		return true;
	}

}
