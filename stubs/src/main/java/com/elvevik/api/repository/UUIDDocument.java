/*
 * Stand-in for the platform that loads these plug-ins: a document known by its UUID.
 */
package com.elvevik.api.repository;

public interface UUIDDocument {

	String getUuid();
}
