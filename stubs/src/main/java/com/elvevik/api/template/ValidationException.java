/*
 * Stand-in for the platform that loads these plug-ins: a posted form fails a field's check.
 */
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectException;

public class ValidationException extends ObjectException {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
