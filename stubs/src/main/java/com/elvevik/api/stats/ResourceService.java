/*
 * Stand-in for the platform that loads these plug-ins: a service that counts the objects of its
 * type, for usage figures.
 */
package com.elvevik.api.stats;

public interface ResourceService {

	String getResourceKey();

	long getTotalResources();

	boolean isEnabled();
}
