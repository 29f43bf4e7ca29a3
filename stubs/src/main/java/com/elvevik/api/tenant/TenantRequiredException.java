/*
 * Stand-in for the platform that loads these plug-ins: a call needs a tenant in context.
 */
package com.elvevik.api.tenant;

public class TenantRequiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TenantRequiredException(String message) {
		super(message);
	}
}
