/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.nio): the engine that carries SSH
 * connections. Here it holds the Apache MINA SSHD client that outgoing connections are made with,
 * started when first needed and stopped with the engine.
 */
package com.sshtools.synergy.nio;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

public class SshEngine {

	private SshClient client;

	/**
	 * The MINA client of this engine, started on first use.
	 */
	public synchronized SshClient getClient() {
		if (client == null) {
			client = SshClient.setUpDefaultClient();
			client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
			client.start();
		}
		return client;
	}

	public synchronized void shutdownNow() {
		if (client != null) {
			client.stop();
			client = null;
		}
	}
}
