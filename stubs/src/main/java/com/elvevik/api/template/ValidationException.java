/*
 * Stand-in for the platform that loads these plug-ins: an object refused by a validator; the
 * objects API answers it as a bad request.
 */
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectException;

public class ValidationException extends ObjectException {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
