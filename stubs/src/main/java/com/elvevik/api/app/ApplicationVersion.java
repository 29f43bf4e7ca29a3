/*
 * Stand-in for the platform that loads these plug-ins: the version of the running build.
 */
package com.elvevik.api.app;

import java.util.Objects;

public class ApplicationVersion {

	public static String getVersion() {
		var v = ApplicationVersion.class.getPackage().getImplementationVersion();
		return Objects.requireNonNullElse(v, System.getProperty("elvevik.version", "1.0.0-SNAPSHOT"));
	}
}
