/*
 * Stand-in for the VPN library's remote controller: the host services of a node agent, reached
 * through the RemotePlatform object its bus exports at "/" under the agent's bus name. IP
 * forwarding, the default gateway and the host's addresses go over the bus; the agent's VPN
 * interfaces are not carried by this stand-in (the calls say so).
 */
package com.elvevik.nodal.core.remote.controller;

import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnAddress;
import com.elvevik.nodal.core.lib.VpnConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

public class BusRemotePlatformService implements PlatformService<BusRemotePlatformService.Address> {

	public record Address(String name) implements VpnAddress {
	}

	private final SystemContext context;
	private final RemotePlatform remote;

	public BusRemotePlatformService(String busName, SystemContext context, DBusConnection connection) throws DBusException {
		this.context = context;
		this.remote = connection.getRemoteObject(busName, "/", RemotePlatform.class);
	}

	@Override
	public List<VpnAdapter> adapters() {
		throw new UnsupportedOperationException("The node agent's VPN interfaces are not carried over the bus here.");
	}

	@Override
	public VpnAdapter adapter(String name) {
		throw new UnsupportedOperationException("The node agent's VPN interfaces are not carried over the bus here.");
	}

	@Override
	public VpnAdapter start(String interfaceName, VpnConfiguration configuration) throws IOException {
		throw new UnsupportedOperationException("The node agent's VPN interfaces are not carried over the bus here.");
	}

	@Override
	public void stop(VpnAdapter adapter) throws IOException {
		throw new UnsupportedOperationException("The node agent's VPN interfaces are not carried over the bus here.");
	}

	@Override
	public List<Address> addresses() {
		return Arrays.stream(remote.getAddressNames()).map(Address::new).toList();
	}

	@Override
	public Optional<Gateway> defaultGateway() {
		var gw = remote.getDefaultGateway();
		return gw.length < 2 ? Optional.empty() : Optional.of(new Gateway(gw[0], gw[1]));
	}

	@Override
	public void defaultGateway(Optional<Gateway> gateway) {
		remote.setDefaultGateway(gateway.map(Gateway::nativeIface).orElse(""), gateway.map(Gateway::address).orElse(""));
	}

	@Override
	public List<? extends NetworkInterfaceInfo<Address>> getBestLocalNics() {
		return List.of();
	}

	@Override
	public boolean isIpForwardingEnabledOnSystem() {
		return remote.isIpForwardingEnabledOnSystem();
	}

	@Override
	public void setIpForwardingEnabledOnSystem(boolean enabled) {
		remote.setIpForwardingEnabledOnSystem(enabled);
	}

	@Override
	public SystemContext context() {
		return context;
	}
}
