/*
 * Stand-in for the platform that loads these plug-ins: a redirect thrown by a plug-in's web
 * controller sends the browser there, as it does from a page.
 */
package com.elvevik.api.ui;

import java.net.URI;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class RedirectHandler {

	@ExceptionHandler(Redirect.class)
	public ResponseEntity<Void> redirect(Redirect r) {
		return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(r.getUri())).build();
	}
}
