/*
 * Contract for in-memory runtime state per network, holding the tenant, the running Vpn and the IP
 * address pool.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.plugins.nodal.vpnserver.ip.IpAddressPool;

import java.util.Collection;

public interface NetworkStateService {
	
	public record InterfaceState(Tenant tenant, Network network, Vpn vpn, IpAddressPool<?,?> pool) {
		/**
		 * Combines the tenant UUID and the network name, for example "<tenant-uuid>/office", so
		 * equal network names under different tenants get different keys.
		 */
		public String key() {
			return tenant.getUuid() + "/" + network.getName();
		}
	}
	
	public boolean isActive(Network resource);
	public InterfaceState get(Network resource);
	public Collection<InterfaceState> states();
	public InterfaceState newState(Tenant tenant, Network resource, Vpn vpn, IpAddressPool<?, ?> pool2);
	public void remove(Network resource);
	
}
