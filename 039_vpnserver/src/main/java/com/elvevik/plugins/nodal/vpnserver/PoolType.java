package com.elvevik.plugins.nodal.vpnserver;

/**
 * Chooses how a network's pool hands out lease addresses.
 */
public enum PoolType {
	/**
	 * Leases allocated from CIDR. Leases are assigned from the range determined
	 * from the address/netmask, with a lease time determined by the network/pool.
	 * 
	 */
	CIDR,

	/**
	 * Leases allocated from a continuous range. Leases are assigned to devices,
	 * with a lease time determined by the network/pool.
	 * 
	 */
	RANGE
}
