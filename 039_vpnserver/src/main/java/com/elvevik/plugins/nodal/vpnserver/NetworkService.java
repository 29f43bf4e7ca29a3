/*
 * Contract for stored Network entities plus their runtime operations. These cover starting and
 * stopping networks, checking and deauthorizing devices, validating ranges and names against an
 * optional remote node agent, and reserving and releasing ports.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

public interface NetworkService extends AbstractUUIDObjectService<Network>, DynamicColumnService {

	/**
	 * Read once from the system property "nodal.vpn.expirySweepSecs", defaulting to 30 and floored
	 * at 30. A value of 10 becomes 30 and 120 stays 120. A non-numeric value throws
	 * NumberFormatException when the interface is initialized.
	 */
	public static final int EXPIRY_SWEEP_SECONDS = Math.max(30, Integer.parseInt(System.getProperty("nodal.vpn.expirySweepSecs", "30")));
	public static final String CLIENT_ADDRESS = "client";
	/**
	 * Integer.MAX_VALUE days serves as a practically unbounded lease.
	 */
	public static final Duration DEFAULT_LEASE_LENGTH = Duration.ofDays(Integer.MAX_VALUE);
	public static final String SITE_ADDRESS = "site";

	public void startNetwork(Network network) throws IOException;
	
	public void stopNetwork(Network iface) throws IOException;
	
	public boolean isConnected(NetworkDevice netDevice);

	public void deauthorize(NetworkDevice netDevice);

	public Network getByName(String network);

	public void initNetwork(Network network);

	boolean validateRange(Optional<VPNNodeAgent> node, String range, Network... network);

	boolean validateNetworkName(Optional<VPNNodeAgent> node, String newName, Network... interfaces);

	public int nextFreePort(Optional<VPNNodeAgent> node);

	public void releasePort(Optional<VPNNodeAgent> node, int port);

	public int reservePort(Optional<VPNNodeAgent> node);

	Iterable<NetworkDevice> allDevicesForNetwork(Network resource);

	
}
