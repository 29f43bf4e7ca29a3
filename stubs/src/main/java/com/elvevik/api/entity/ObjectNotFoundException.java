/*
 * Stand-in for the platform that loads these plug-ins: an object that was asked for is not there.
 */
package com.elvevik.api.entity;

public class ObjectNotFoundException extends ObjectException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
