/*
 * Holds runtime network state in a synchronized map keyed by Network. isActive is true only when a
 * state exists and its Vpn reports started. remove drops the state and, only if one existed,
 * cancels that network's peer inactivity task. When the node has joined a cluster, remove also
 * deletes five clustered pool caches whose names derive from the network's pool range.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.cluster.ClusterManager;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.plugins.nodal.vpnserver.ip.IpAddressPool;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkStateServiceImpl implements NetworkStateService {

	private static Logger LOG = LoggerFactory.getLogger(NetworkStateServiceImpl.class);

	@Autowired
	private SchedulerService scheduler;
	
	@Autowired
	private CacheService cacheService; 
	
	@Autowired
	private ClusterManager clusterManager;

	/**
	 * Lookups depend on Network's equals and hashCode. The synchronized wrapper guards single
	 * calls only; iterating the map or its views needs a block synchronized on the map.
	 */
	private final Map<Network, InterfaceState> networksToState = Collections.synchronizedMap(new HashMap<>());
	
	@Override
	public InterfaceState get(Network resource) {
		return networksToState.get(resource);
	}
	
	@Override
	public boolean isActive(Network resource) {
		var st = networksToState.get(resource);
		if(Objects.nonNull(st)) {
			return st.vpn().started();
		}
		return false;
	}
	
	@Override
	public Collection<InterfaceState> states() {
		// Returns the map's live values view, not a copy, so callers must synchronize on the map
		// while iterating.
		return networksToState.values();
	}
	
	@Override
	public InterfaceState newState(Tenant tenant, Network resource, Vpn vpn, IpAddressPool<?, ?> pool2) {
		var st = new InterfaceState(tenant, resource, vpn, pool2);
		// Any earlier state for the same network is replaced without touching its Vpn.
		networksToState.put(resource, st);
		return st;
	}
	
	@Override
	public void remove(Network resource) {
		LOG.info("Removing local state for {}", resource.getName());
		
		var istate = networksToState.remove(resource);
		if(istate != null) {
			LOG.info("Cancelling monitoring task for {}", resource.getName());
			// The task id is derived from the network, so it cancels only that network's
			// inactivity job.
			scheduler.cancelTask(PeerInactivityJob.uuidForNetwork(resource), false);
			
			/* Only remove the pool's clustered caches when running in "CLUSTERED" mode */
			if(clusterManager.isJoined()) {
				LOG.info("Removing clustered caches for pool for {}", resource.getName());
				var poolRange = resource.getPoolRange();
				// Each cache name is the pool range string, a space and a fixed suffix, so only
				// caches created under exactly these names are deleted.
				cacheService.deleteClusteredCache(poolRange + " current leases");
				cacheService.deleteClusteredCache(poolRange + " lease by identifier");
				cacheService.deleteClusteredCache(poolRange + " permanent reservations");
				cacheService.deleteClusteredCache(poolRange + " permanent reservations by ip");
				cacheService.deleteClusteredCache(poolRange + " available ips");
			}
		}
	}	
}
