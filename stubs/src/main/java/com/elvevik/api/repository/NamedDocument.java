/*
 * Stand-in for the platform that loads these plug-ins: a stored object known by a name.
 */
package com.elvevik.api.repository;

public interface NamedDocument {

	String getName();
}
