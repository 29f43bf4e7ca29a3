/*
 * Stand-in for the platform that loads these plug-ins: the folders the program keeps its settings
 * in; the drop-in folder is setting elvevik.conf.dropIn (default conf.d).
 */
package com.elvevik.api.app;

import java.nio.file.Path;

public class ConfigLocations {

	public Path getDropInConfig() {
		return Path.of(System.getProperty("elvevik.conf.dropIn", "conf.d"));
	}

	public static class Defaults {

		private static final ConfigLocations locations = new ConfigLocations();

		public static ConfigLocations get() {
			return locations;
		}
	}
}
