/*
 * Stand-in for the platform that loads these plug-ins: an object failed a check.
 */
package com.elvevik.api.template;

public class ValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
