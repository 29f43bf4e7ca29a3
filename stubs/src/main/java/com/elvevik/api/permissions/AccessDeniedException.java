/*
 * Stand-in for the platform that loads these plug-ins: the current user lacks a permission.
 */
package com.elvevik.api.permissions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class AccessDeniedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException() {
		super("Access denied");
	}

	public AccessDeniedException(String message) {
		super(message);
	}

	public AccessDeniedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With the text of the key in the bundle as its message.
	 */
	public AccessDeniedException(String bundle, String key) {
		super(com.elvevik.api.app.I18N.getResource(bundle, key));
	}
}
