/*
 * Stand-in for the platform that loads these plug-ins: the session of the request has expired.
 */
package com.elvevik.api.session;

public class SessionTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SessionTimeoutException(String message) {
		super(message);
	}
}
