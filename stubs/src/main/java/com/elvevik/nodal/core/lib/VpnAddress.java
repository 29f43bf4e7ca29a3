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
}
