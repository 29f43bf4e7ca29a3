/*
 * Stand-in for the platform that loads these plug-ins: a failure of the object store.
 */
package com.elvevik.api.repository;

public class RepositoryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RepositoryException(String message) {
		super(message);
	}
}
