/*
 * Stand-in for the VPN library's full configuration: the interface configuration plus the
 * interface's own addresses.
 */
package com.elvevik.nodal.core.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VpnConfiguration extends VpnAdapterConfiguration {

	private static final long serialVersionUID = 1L;

	public static class Builder extends VpnAdapterConfiguration.Builder {
		private final List<String> addresses = new ArrayList<>();

		@Override
		public Builder fromConfiguration(VpnAdapterConfiguration cfg) {
			super.fromConfiguration(cfg);
			if (cfg instanceof VpnConfiguration vc) {
				addresses.clear();
				addresses.addAll(vc.addresses);
			}
			return this;
		}

		public Builder withAddresses(String... addresses) {
			this.addresses.addAll(Arrays.asList(addresses));
			return this;
		}

		@Override
		public Builder addPeers(VpnPeer... peers) {
			super.addPeers(peers);
			return this;
		}

		@Override
		public Builder removePeers(String... publicKeys) {
			super.removePeers(publicKeys);
			return this;
		}

		@Override
		public VpnConfiguration build() {
			return new VpnConfiguration(this);
		}
	}

	private final List<String> addresses;

	protected VpnConfiguration(Builder b) {
		super(b);
		addresses = List.copyOf(b.addresses);
	}

	public List<String> addresses() {
		return addresses;
	}
}
