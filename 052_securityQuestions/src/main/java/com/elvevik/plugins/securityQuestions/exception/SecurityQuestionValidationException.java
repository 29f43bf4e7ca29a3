/*
 * Unchecked exception that both security question pages catch and turn into an access denial.
 */
package com.elvevik.plugins.securityQuestions.exception;

public class SecurityQuestionValidationException extends RuntimeException {

	private static final long serialVersionUID = -4609750415080865810L;

	public SecurityQuestionValidationException(String msg) {
		super(msg);
	}
	
}
