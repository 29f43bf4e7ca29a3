/*
 * Stand-in for the VPN library's WireGuard adapter: a network device kept in memory. It holds its
 * configuration, the NAT choice and each peer's last handshake and traffic, so that leases, NAT
 * and peer inactivity can be followed without an operating system interface.
 */
package com.elvevik.nodal.core.lib;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class VpnAdapter {

	private final VpnAddress address;
	private volatile VpnAdapterConfiguration configuration;
	private volatile Optional<NATMode> nat = Optional.empty();
	private final Map<String, VpnPeerInformation> live = new ConcurrentHashMap<>();

	public VpnAdapter(VpnAddress address, VpnAdapterConfiguration configuration) {
		this.address = address;
		this.configuration = configuration;
	}

	public VpnAddress address() {
		return address;
	}

	public VpnAdapterConfiguration configuration() {
		return configuration;
	}

	public void sync(VpnAdapterConfiguration configuration) throws IOException {
		this.configuration = configuration;
		live.keySet().retainAll(configuration.peers().stream().map(VpnPeer::publicKey).toList());
	}

	public Optional<NATMode> nat() throws IOException {
		return nat;
	}

	public void nat(Optional<NATMode> nat) throws IOException {
		this.nat = nat;
	}

	/**
	 * Records a handshake (and traffic) from a configured peer, as the device would on receiving one.
	 */
	public void handshake(String publicKey, Instant when, long tx, long rx) {
		var peer = configuration.peers().stream().filter(p -> p.publicKey().equals(publicKey)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No peer " + publicKey + " on " + address.name()));
		live.put(publicKey, new VpnPeerInformation(publicKey, peer.allowedIps(), when, tx, rx, Optional.empty()));
	}

	public VpnAdapterInformation information() {
		return new VpnAdapterInformation(address.name(), configuration.listenPort().orElse(0),
				configuration.peers().stream().map(p -> live.getOrDefault(p.publicKey(),
						new VpnPeerInformation(p.publicKey(), p.allowedIps(), Instant.EPOCH, 0, 0, Optional.empty()))).toList());
	}
}
