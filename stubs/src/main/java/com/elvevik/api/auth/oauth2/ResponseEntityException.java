/*
 * Stand-in for the platform that loads these plug-ins: a refusal that carries the response to send.
 */
package com.elvevik.api.auth.oauth2;

import org.springframework.http.ResponseEntity;

public class ResponseEntityException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient ResponseEntity<?> responseEntity;

	public ResponseEntityException(ResponseEntity<?> responseEntity) {
		super(String.valueOf(responseEntity.getStatusCode()));
		this.responseEntity = responseEntity;
	}

	public ResponseEntity<?> getResponseEntity() {
		return responseEntity;
	}
}
