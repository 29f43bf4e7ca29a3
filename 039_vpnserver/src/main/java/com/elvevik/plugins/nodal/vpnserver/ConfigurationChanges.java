/*
 * Collects into one list the named settings that differ between an old and a new state of a
 * network or a network client; callers read that list through changes(). Each compare step reads
 * one value from both states. A null old state records every setting as a change whose from value
 * is null. Both entry points add to the same list, so calling them on one instance gathers their
 * changes in call order.
 */
package com.elvevik.plugins.nodal.vpnserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * The settings of a network, or of a network client, that differ between two states; a missing
 * previous state counts every setting as changed.
 */
public class ConfigurationChanges {

	public record Change(String name, Object from, Object to, Object target) {
	}

	private final List<Change> changes = new ArrayList<>();

	public List<Change> changes() {
		return changes;
	}

	public void configurationChanged(NetworkClient was, NetworkClient now) {
		// The network is compared by UUID, not by object, so a freshly loaded copy of the same
		// network is not a change; a client with no network gives null.
		compare("network", was, now, c -> c.getNetwork() == null ? null : c.getNetwork().getUuid());
		compare("enabled", was, now, NetworkClient::isEnabled);
		compare("longevity", was, now, NetworkClient::getLongevity);
		compare("handshakeTimeout", was, now, NetworkClient::getHandshakeTimeout);
	}

	public void interfaceChanged(Network was, Network now) {
		compare("name", was, now, Network::getName);
		compare("iface", was, now, Network::getIface);
		compare("enabled", was, now, Network::isEnabled);
		compare("natType", was, now, Network::getNatType);
		compare("poolRange", was, now, Network::getPoolRange);
		compare("bindPort", was, now, Network::getBindPort);
		compare("privateKey", was, now, Network::getPrivateKey);
		compare("nodeAgent", was, now, n -> n.getNodeAgent() == null ? null : n.getNodeAgent().getUuid());
	}

	/**
	 * Example: enabled true before and false now adds Change("enabled", true, false, now). With
	 * was null, a change is added even when the new value is itself null. now must not be null,
	 * because the getters used here are called on it.
	 */
	private <T> void compare(String name, T was, T now, Function<T, Object> value) {
		var from = was == null ? null : value.apply(was);
		var to = value.apply(now);
		if (was == null || !Objects.equals(from, to))
			changes.add(new Change(name, from, to, now));
	}
}
