/*
 * Tracks which LAN interfaces the VPN server uses. The choice is stored in the VPN configuration
 * object, either as an "all interfaces" flag or as an explicit set of native names.
 * allLANInterfaceAddresses produces the candidate addresses, and the other interface methods build
 * on that stream. setServerLANInterface checks the current answer through isServerLANInterface,
 * edits the set, collapses it back into the flag once every candidate is chosen, and then saves.
 * getBestLocalAddresses turns the platform's preferred NICs into "address/prefix" strings.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnAddress;
import com.elvevik.nodal.core.lib.ipmath.Ipv4;
import com.elvevik.nodal.core.lib.ipmath.Ipv6;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@LicensedFeature(value = "networks", group = FeatureGroup.FREE)
public class NetworkInterfaceServiceImpl implements NetworkInterfaceService {

	private static Logger LOG = LoggerFactory.getLogger(NetworkInterfaceServiceImpl.class);
	
	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;
	
	@Override
	public boolean isServerLANInterface(PlatformService<?> platformService, String name) {
		var cfg  = config.getObject(VPNConfiguration.class);
		if(cfg.isAllServerLANInterfaces()) {
			return true;
		}
		else {
			// The candidates are counted as addresses, not interfaces. With zero or one candidate
			// this returns true whatever the stored set holds, so a single-address host always
			// counts as selected.
			if(allLANInterfaceAddresses(platformService).count() < 2) {
				/* There is only one or no interface available, always assume the server should use it */
				return true;
			}
			else {
				return cfg.getServerLANInterfaces().contains(name);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <INFO extends NetworkInterfaceInfo<?>> List<INFO> enabledNetworkInterfaces(PlatformService<?> platformService) {
		var cfg  = config.getObject(VPNConfiguration.class);
		// With the flag off, a candidate passes only if its nativeName is in the stored set.
		// Candidates whose networkInterface() is empty are dropped rather than returned as null.
		return allLANInterfaceAddresses(platformService)
				.filter(addr -> {
					return cfg.isAllServerLANInterfaces() ||cfg.getServerLANInterfaces().contains(addr.nativeName()); 
				})
				.map(addr -> (Optional<INFO>)addr.networkInterface())
				.filter(Optional::isPresent)
				.map(Optional::get)
				.toList();
	}

	@Override
	public void setServerLANInterface(PlatformService<?> platformService, String name, boolean selected) {
		
		// If the current answer already equals the request, nothing is edited or saved. With fewer
		// than two candidates, isServerLANInterface is always true, so selecting is then always a
		// no-op.
		if(isServerLANInterface(platformService, name) == selected) {
			return;
		}

		var cfg  = config.getObject(VPNConfiguration.class);
		
		if(cfg.isAllServerLANInterfaces()) {
			/* All have been allocated to the server, if this is true then we just need to remove */
			if(!selected) {
				// Deselecting one interface while the flag is set expands "all" into an explicit
				// set. For example, candidates eth0, eth1 and eth2 with eth1 deselected give
				// {eth0, eth2} and the flag false.
				var newifaces = new LinkedHashSet<>(allLANInterfaceAddresses(platformService).map(VpnAddress::nativeName).toList());
				newifaces.remove(name);
				cfg.setServerLANInterfaces(newifaces);
				cfg.setAllServerLANInterfaces(false);
			}
		}
		else {
			/* Need to add/remove from list of interfaces */
			var newifaces = new LinkedHashSet<>(cfg.getServerLANInterfaces());
			if(selected)
				newifaces.add(name);
			else
				newifaces.remove(name);
			
			cfg.setServerLANInterfaces(newifaces);
			
			/* If now all have been allocated, clear the list and set `allServerLANInterfaces` */
			if(allLANInterfaceAddresses(platformService).count() == cfg.getServerLANInterfaces().size()) {
				/* All available adapters are now allocated to the server */
				cfg.setAllServerLANInterfaces(true);
				cfg.setServerLANInterfaces(Collections.emptyList());
			}
		}
		
		// This single save covers every branch that gets past the early return.
		config.saveObject(cfg);		
	}

	@Override
	public NetworkInterfaceInfo<?> getBestLocalNic(PlatformService<?> platformService) {
		// Returns null, not an empty Optional, when the platform reports no best NIC.
		return platformService.getBestLocalNic().orElse(null);
	}
	
	@Override
	public List<String> getBestLocalAddresses(PlatformService<?> platformService) {
		var pattern = config.getObject(VPNConfiguration.class).getLanInterfacesPattern();
		// A non-null pattern must match the whole NIC name, because String.matches is anchored.
		// Each interface address is reduced to the lower bound of its prefix range. The list is
		// not deduplicated, so two addresses in one subnet yield the same entry twice.
		return platformService.getBestLocalNics().stream().filter(null != pattern ? nic -> nic.getName().matches(pattern): nic -> true).flatMap(nic -> Stream.of(nic.getInterfaceAddresses())).map(ipAddr -> {
			int pref = ipAddr.getNetworkPrefixLength();
			String str;
			// The address is tried as IPv4 first; any exception falls through to IPv6.
			try {
				str = Ipv4.of(ipAddr.getAddress()).lowerBoundForPrefix(pref).toString();
			}
			catch(Exception e) {
				try {
					str = Ipv6.of(ipAddr.getAddress()).lowerBoundForPrefix(pref).toString();
				}
				catch(Exception e2) {
					// If both parses fail, a warning is logged and null is returned, which the
					// filter after this lambda removes.
					LOG.warn("Failed to parse {} as any kind IP address.", ipAddr.getAddress());
					return null;
				}
			}
			return str + "/" + pref;
		}).filter(s -> s != null).toList();
	}
	
	@Override
	public Stream<? extends VpnAddress> allLANInterfaceAddresses(PlatformService<?> platformService) {
		// A null pattern disables name filtering; otherwise the whole address name must match.
		var pattern = config.getObject(VPNConfiguration.class).getLanInterfacesPattern();
		/* Ignore any TUN devices */
		var adapters = platformService.adapters().stream().map(VpnAdapter::address).map(VpnAddress::name).toList();
		// The platform is queried on each call and the stream is lazy, so each caller gets a fresh
		// stream that can be consumed only once.
		return platformService.addresses().stream().
				filter(a -> !a.isLoopback() && 
						   !adapters.contains(a.name()) &&
						   (pattern == null || a.name().matches(pattern)));
	}

}
