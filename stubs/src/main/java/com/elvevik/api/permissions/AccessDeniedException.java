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
}
