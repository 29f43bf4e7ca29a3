package com.elvevik.plugins.winlogin.credsprovider;

/**
 * How the login prompt requirement should be evaluated.
 */
public enum LoginPromptRequirement {

	/**
	 * Use default behaviour ie. based on settings, what is the user config
	 * state etc
	 */
	DEFAULT,
	
	/**
	 * Evaluate as the user would provide the correct password
	 */
	USER_PASSWORD_CORRECT,
	
	/**
	 * Evaluate as the user would provide an incorrect password
	 */
	USER_PASSWORD_INCORRECT
}
