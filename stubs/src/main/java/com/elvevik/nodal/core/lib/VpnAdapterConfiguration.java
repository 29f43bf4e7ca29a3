/*
 * Stand-in for the VPN library's interface configuration (WireGuard style): the key pair, the
 * listening port and the peers.
 */
package com.elvevik.nodal.core.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class VpnAdapterConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	public static class Builder {
		protected String privateKey;
		protected String publicKey;
		protected Optional<Integer> listenPort = Optional.empty();
		protected final Map<String, VpnPeer> peers = new LinkedHashMap<>();

		public Builder fromConfiguration(VpnAdapterConfiguration cfg) {
			privateKey = cfg.privateKey;
			publicKey = cfg.publicKey;
			listenPort = cfg.listenPort;
			peers.clear();
			cfg.peers.forEach(p -> peers.put(p.publicKey(), p));
			return this;
		}

		public Builder withPrivateKey(String privateKey) {
			this.privateKey = privateKey;
			return this;
		}

		public Builder withPublicKey(String publicKey) {
			this.publicKey = publicKey;
			return this;
		}

		public Builder withListenPort(int listenPort) {
			this.listenPort = Optional.of(listenPort);
			return this;
		}

		public Builder addPeers(VpnPeer... peers) {
			Arrays.asList(peers).forEach(p -> this.peers.put(p.publicKey(), p));
			return this;
		}

		public Builder removePeers(String... publicKeys) {
			Arrays.asList(publicKeys).forEach(peers::remove);
			return this;
		}

		public VpnAdapterConfiguration build() {
			return new VpnAdapterConfiguration(this);
		}
	}

	private final String privateKey;
	private final String publicKey;
	private final Optional<Integer> listenPort;
	private final List<VpnPeer> peers;

	protected VpnAdapterConfiguration(Builder b) {
		privateKey = b.privateKey;
		publicKey = b.publicKey;
		listenPort = b.listenPort;
		peers = List.copyOf(new ArrayList<>(b.peers.values()));
	}

	public String privateKey() {
		return privateKey;
	}

	public String publicKey() {
		return publicKey;
	}

	public Optional<Integer> listenPort() {
		return listenPort;
	}

	public List<VpnPeer> peers() {
		return peers;
	}
}
