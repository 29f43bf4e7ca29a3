/*
 * Stand-in for the VPN library's local host services. The NICs are this host's real ones (read
 * through java.net.NetworkInterface); the WireGuard interfaces, the default gateway and the IP
 * forwarding switch are kept in memory, so no run touches the host's network set-up.
 */
package com.elvevik.nodal.core.lib;

import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MemoryPlatformService implements PlatformService<MemoryPlatformService.Address> {

	public record Address(String name, Optional<Nic> nic) implements VpnAddress {
		@Override
		public Optional<Nic> networkInterface() {
			return nic;
		}
	}

	public record Nic(String getName, InterfaceAddress[] getInterfaceAddresses) implements NetworkInterfaceInfo<Address> {
		@Override
		public Address address() {
			return new Address(getName, Optional.of(this));
		}
	}

	private final Map<String, VpnAdapter> adapters = new ConcurrentHashMap<>();
	private volatile Optional<Gateway> gateway = Optional.empty();
	private volatile boolean ipForwarding;
	private final ScheduledExecutorService queue = Executors.newSingleThreadScheduledExecutor(r -> {
		var t = new Thread(r, "vpn-platform");
		t.setDaemon(true);
		return t;
	});

	@Override
	public List<VpnAdapter> adapters() {
		return List.copyOf(adapters.values());
	}

	@Override
	public VpnAdapter adapter(String name) {
		var adapter = adapters.get(name);
		if (adapter == null)
			throw new IllegalArgumentException("No interface " + name);
		return adapter;
	}

	@Override
	public VpnAdapter start(String interfaceName, VpnConfiguration configuration) throws IOException {
		var adapter = new VpnAdapter(new Address(interfaceName, Optional.empty()), configuration);
		if (adapters.putIfAbsent(interfaceName, adapter) != null)
			throw new IOException("Interface " + interfaceName + " already exists");
		return adapter;
	}

	@Override
	public void stop(VpnAdapter adapter) throws IOException {
		if (!adapters.remove(adapter.address().name(), adapter))
			throw new IOException("Interface " + adapter.address().name() + " is not up");
	}

	@Override
	public List<Address> addresses() {
		var l = new ArrayList<Address>();
		getBestLocalNics().forEach(n -> l.add(n.address()));
		adapters.values().forEach(a -> l.add((Address) a.address()));
		return l;
	}

	@Override
	public Optional<Gateway> defaultGateway() {
		return gateway;
	}

	@Override
	public void defaultGateway(Optional<Gateway> gateway) {
		this.gateway = gateway;
	}

	@Override
	public List<Nic> getBestLocalNics() {
		var l = new ArrayList<Nic>();
		try {
			for (var ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual() && !adapters.containsKey(ni.getName())) {
					l.add(new Nic(ni.getName(), ni.getInterfaceAddresses().toArray(new InterfaceAddress[0])));
				}
			}
		} catch (SocketException e) {
			throw new IllegalStateException(e);
		}
		return l;
	}

	@Override
	public boolean isIpForwardingEnabledOnSystem() {
		return ipForwarding;
	}

	@Override
	public void setIpForwardingEnabledOnSystem(boolean enabled) {
		ipForwarding = enabled;
	}

	@Override
	public SystemContext context() {
		return () -> queue;
	}
}
