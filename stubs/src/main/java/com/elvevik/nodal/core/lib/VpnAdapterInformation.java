/*
 * Stand-in for the VPN library's live interface state: its name, listening port and peers.
 */
package com.elvevik.nodal.core.lib;

import java.util.List;
import java.util.Optional;

public record VpnAdapterInformation(String interfaceName, int listenPort, List<VpnPeerInformation> peers) {

	public Optional<VpnPeerInformation> peer(String publicKey) {
		return peers.stream().filter(p -> p.publicKey().equals(publicKey)).findFirst();
	}
}
