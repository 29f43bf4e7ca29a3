/*
 * Stand-in for the maker's update library (jaul): the version of an installed artifact.
 */
package com.sshtools.jaul;

import com.elvevik.api.app.ApplicationVersion;

import java.io.IOException;
import java.util.Properties;

public class ArtifactVersion {

	/**
	 * From the artifact's Maven properties on the thread's class path, else the version of the
	 * running build. The installer id is not needed to find it.
	 */
	public static String getVersion(String installerId, String groupId, String artifactId) {
		var path = "META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties";
		try (var in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
			if (in != null) {
				var props = new Properties();
				props.load(in);
				var version = props.getProperty("version");
				if (version != null) {
					return version;
				}
			}
		} catch (IOException e) {
			Logging.warning("Cannot read " + path + ". " + e.getMessage());
		}
		return ApplicationVersion.getVersion();
	}
}
