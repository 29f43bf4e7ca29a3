/*
 * Stand-in for the platform that loads these plug-ins: an object with a name.
 */
package com.elvevik.api.repository;

public interface NamedDocument {

	String getName();

	void setName(String name);
}
