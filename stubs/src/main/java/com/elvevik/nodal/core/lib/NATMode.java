/*
 * Stand-in for the VPN library's NAT choice: masquerade or source NAT over the named interfaces.
 */
package com.elvevik.nodal.core.lib;

import java.util.Set;

public sealed interface NATMode permits NATMode.MASQUERADE, NATMode.SNAT {

	Set<String> names();

	record MASQUERADE(Set<String> names) implements NATMode {
		public static MASQUERADE forNames(Set<String> names) {
			return new MASQUERADE(Set.copyOf(names));
		}
	}

	record SNAT(Set<String> names) implements NATMode {
		public static SNAT forNames(Set<String> names) {
			return new SNAT(Set.copyOf(names));
		}
	}
}
