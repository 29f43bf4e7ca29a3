/*
 * Stand-in for the platform that loads these plug-ins: the request has no signed-in user (a web
 * controller answers 401).
 */
package com.elvevik.api.session;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class UnauthorizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException() {
		this("Unauthorized");
	}

	public UnauthorizedException(String message) {
		super(message);
	}
}
