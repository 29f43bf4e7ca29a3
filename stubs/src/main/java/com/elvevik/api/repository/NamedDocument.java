/*
 * Stand-in for the platform that loads these plug-ins: an object with a name.
 */
package com.elvevik.api.repository;

public interface NamedDocument {

	String getName();

	/**
	 * Only objects whose name may be changed by name have it.
	 */
	default void setName(String name) {
		throw new UnsupportedOperationException("The name of " + getClass().getSimpleName() + " is not set by name");
	}
}
