/*
 * Unchecked exception carrying a localised message, thrown when a security question configuration
 * fails validation before saving.
 */
package com.elvevik.plugins.securityQuestions.exception;

public class SecurityQuestionConfigurationValidationException extends RuntimeException {

	private static final long serialVersionUID = 1548966135718333756L;

	public SecurityQuestionConfigurationValidationException(String msg) {
		super(msg);
	}
	
}
