package com.elvevik.plugins.nodal.vpnserver;

/**
 * HOST and NET differ only in the prefix length.
 */
public enum RouteType {
	/**
	 * A route for a route on the system.
	 */
	SYSTEM,
	
	/**
	 * A route allowing access to a single host (e.g. 10.50.0.3/32)
	 */
	HOST,
	
	/**
	 * A network route (e.g. 10.30.0.0/24)
	 */
	NET;
}
