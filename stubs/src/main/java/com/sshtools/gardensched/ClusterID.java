/*
 * Stand-in for the task scheduler library these plug-ins use (com.sshtools.gardensched): the id of
 * a task, parsed from its text, whose text is the id again.
 */
package com.sshtools.gardensched;

import java.util.Objects;

public final class ClusterID {

	private final String id;

	private ClusterID(String id) {
		this.id = Objects.requireNonNull(id);
	}

	public static ClusterID parse(String id) {
		return new ClusterID(id);
	}

	@Override
	public String toString() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ClusterID c && id.equals(c.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
