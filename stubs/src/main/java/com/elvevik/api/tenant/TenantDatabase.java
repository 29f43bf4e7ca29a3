/*
 * Stand-in for the platform that loads these plug-ins: the database connection of a tenant that has
 * its own. The in-memory stand-in gives no tenant one.
 */
package com.elvevik.api.tenant;

public class TenantDatabase {

	private final String clusterHostname;

	public TenantDatabase(String clusterHostname) {
		this.clusterHostname = clusterHostname;
	}

	public String getClusterHostname() {
		return clusterHostname;
	}
}
