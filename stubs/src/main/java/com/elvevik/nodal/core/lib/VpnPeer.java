/*
 * Stand-in for the VPN library's peer configuration: a public key, the addresses it may use and
 * where it is reached.
 */
package com.elvevik.nodal.core.lib;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

public record VpnPeer(String publicKey, List<String> allowedIps, Optional<String> endpointAddress,
		Optional<Integer> endpointPort, Optional<Integer> persistentKeepalive) implements Serializable {

	public VpnPeer(String publicKey, List<String> allowedIps) {
		this(publicKey, List.copyOf(allowedIps), Optional.empty(), Optional.empty(), Optional.empty());
	}
}
