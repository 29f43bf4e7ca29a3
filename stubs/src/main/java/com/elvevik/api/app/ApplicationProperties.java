/*
 * Stand-in for the platform that loads these plug-ins: settings read by name (system properties,
 * else the program's environment and application properties).
 */
package com.elvevik.api.app;

public final class ApplicationProperties {

	private ApplicationProperties() {
	}

	public static boolean getValue(String name, boolean defaultValue) {
		var value = System.getProperty(name);
		if (value == null && App.context() != null) {
			value = App.context().getEnvironment().getProperty(name);
		}
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
