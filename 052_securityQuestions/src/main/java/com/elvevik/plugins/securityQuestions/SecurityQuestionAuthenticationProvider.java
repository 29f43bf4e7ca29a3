/*
 * Authentication provider type for security questions, fixing the authenticator key and UUID its
 * implementation reports.
 */
package com.elvevik.plugins.securityQuestions;

import com.elvevik.api.auth.AuthenticationProvider;

public interface SecurityQuestionAuthenticationProvider extends AuthenticationProvider {

	public static final String SECURITY_QUESTION_AUTHENTICATION = "securityQuestionAuthentication";
	
	public final static String AUTHENTICATOR_UUID = "20758173-m5cb-4o34-9f7d-q2v1d38160sm";

}
