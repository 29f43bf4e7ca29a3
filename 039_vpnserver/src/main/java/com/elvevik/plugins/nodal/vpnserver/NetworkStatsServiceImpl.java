/*
 * Builds traffic summaries from the peer information reported by the adapter of each started
 * network. summaries folds every peer of one tenant's started networks into one record per network
 * UUID. peer finds a device by UUID, then its network's state, then that device's peer by public
 * key. When a network is not running or the peer is absent, the result is a zeroed summary that
 * still counts one peer and has EPOCH as its last handshake.
 */
package com.elvevik.plugins.nodal.vpnserver;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.tenant.Tenant;

/**
 * Traffic and activity of the running networks, read from their adapters.
 */
@Service
public class NetworkStatsServiceImpl implements NetworkStatsService {

	/**
	 * Peers (or one peer), how many shook hands, bytes sent and received, the last handshake.
	 */
	public record NetworkSummary(int peers, int active, long tx, long rx, Instant lastHandshake) {
	}

	@Autowired
	private NetworkStateService networkStateService;

	@Autowired
	private TenantAwareObjectDatabase<NetworkDevice> deviceDatabase;

	@Override
	public Map<String, NetworkSummary> summaries(Tenant tenant) {
		// The LinkedHashMap keeps networks in the order that networkStateService.states() yields
		// them.
		var map = new LinkedHashMap<String, NetworkSummary>();
		for (var state : networkStateService.states()) {
			if (!state.tenant().equals(tenant) || !state.vpn().started())
				continue;
			int active = 0;
			long tx = 0, rx = 0;
			// EPOCH is the floor for the newest handshake, so a network whose peers never shook
			// hands reports EPOCH.
			var last = Instant.EPOCH;
			var peers = state.vpn().adapter().information().peers();
			for (var p : peers) {
				// A peer counts as active only when its handshake second is after
				// 1970-01-01T00:00Z, so a zero handshake counts as none.
				if (p.lastHandshake().getEpochSecond() > 0)
					active++;
				tx += p.tx();
				rx += p.rx();
				if (p.lastHandshake().isAfter(last))
					last = p.lastHandshake();
			}
			map.put(state.network().getUuid(), new NetworkSummary(peers.size(), active, tx, rx, last));
		}
		return map;
	}

	@Override
	public NetworkSummary peer(String uuid) {
		var dev = deviceDatabase.get(uuid, NetworkDevice.class);
		var state = networkStateService.get(dev.getClient().getNetwork());
		if (state == null || !state.vpn().started())
			return new NetworkSummary(1, 0, 0, 0, Instant.EPOCH);
		return state.vpn().adapter().information().peer(dev.getPublicKey())
				.map(p -> new NetworkSummary(1, p.lastHandshake().getEpochSecond() > 0 ? 1 : 0, p.tx(), p.rx(), p.lastHandshake()))
				.orElse(new NetworkSummary(1, 0, 0, 0, Instant.EPOCH));
	}
}
