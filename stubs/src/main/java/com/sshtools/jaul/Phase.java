/*
 * Stand-in for the maker's update library (jaul): the release phase an installation follows.
 */
package com.sshtools.jaul;

public enum Phase {
	STABLE, EA, CONTINUOUS;

	/**
	 * A snapshot build follows the continuous phase, another pre-release (a version with a
	 * qualifier after "-") the early-access phase, a release the stable phase.
	 */
	public static Phase getDefaultPhaseForVersion(String version) {
		if (version.endsWith("-SNAPSHOT")) {
			return CONTINUOUS;
		}
		return version.contains("-") ? EA : STABLE;
	}
}
