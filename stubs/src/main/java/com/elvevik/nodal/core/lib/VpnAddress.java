/*
 * Stand-in for the VPN library's network interface handle: its name, the operating system's name
 * for it and, for a real NIC, its details.
 */
package com.elvevik.nodal.core.lib;

import java.util.Optional;

public interface VpnAddress {

	String name();

	default String nativeName() {
		return name();
	}

	default Optional<? extends NetworkInterfaceInfo<?>> networkInterface() {
		return Optional.empty();
	}

	/**
	 * Whether this is a loopback NIC (every address of it a loopback address).
	 */
	default boolean isLoopback() {
		return networkInterface().map(n -> n.getInterfaceAddresses().length > 0 && java.util.Arrays.stream(n.getInterfaceAddresses())
				.allMatch(a -> a.getAddress().isLoopbackAddress())).orElse(false);
	}
}
