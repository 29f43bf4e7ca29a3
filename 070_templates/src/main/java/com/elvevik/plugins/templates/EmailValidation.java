package com.elvevik.plugins.templates;

/**
 * What EmailVerificationService.validateEmail finds an address to be.
 */
public enum EmailValidation {
	VALID, RISKY, INVALID, DISPOSABLE
}
