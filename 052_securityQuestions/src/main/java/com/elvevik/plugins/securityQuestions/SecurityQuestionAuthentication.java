/*
 * Holds only the resource key constant for security-question authentication.
 */
package com.elvevik.plugins.securityQuestions;

public class SecurityQuestionAuthentication {

	public static final String RESOURCE_KEY = "securityQuestionAuthentication";
}
