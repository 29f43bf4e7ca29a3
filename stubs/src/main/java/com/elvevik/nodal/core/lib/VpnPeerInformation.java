/*
 * Stand-in for the VPN library's live peer state: its last handshake and traffic counts.
 */
package com.elvevik.nodal.core.lib;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

public record VpnPeerInformation(String publicKey, List<String> allowedIps, Instant lastHandshake, long tx, long rx,
		Optional<String> remoteAddress) {
}
