package com.elvevik.plugins.nodal.vpnserver;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.elvevik.nodal.core.lib.VpnPeerInformation;

/**
 * The base of the inactivity sweep: when a peer last really shook hands. A peer that never has
 * counts from when this node first saw it without one, so that it too expires.
 */
public abstract class AbstractPeerInactivityJob {

	private static final Map<String, Instant> FIRST_SEEN = new ConcurrentHashMap<>();

	protected Instant calcRealLastHandshake(VpnPeerInformation peerInfo, NetworkDevice dev) {
		var last = peerInfo.lastHandshake();
		if (last == null || last.getEpochSecond() == 0)
			return FIRST_SEEN.computeIfAbsent(peerInfo.publicKey(), k -> Instant.now());
		FIRST_SEEN.remove(peerInfo.publicKey());
		return last;
	}
}
