/*
 * Stand-in for the platform that loads these plug-ins: the current user lacks a permission.
 */
package com.elvevik.api.permissions;

public class AccessDeniedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message) {
		super(message);
	}
}
