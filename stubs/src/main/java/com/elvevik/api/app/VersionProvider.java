/*
 * Stand-in for the platform that loads these plug-ins: a source of the program's version.
 */
package com.elvevik.api.app;

public interface VersionProvider {

	String getVersion();
}
