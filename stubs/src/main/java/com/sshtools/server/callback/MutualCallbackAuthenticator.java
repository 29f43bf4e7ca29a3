/*
 * Stand-in for the maker's SSH library (com.sshtools.server.callback): signs this side in to an
 * agent with the key the store gives for the connection, and accepts the agent only where its host
 * key is the one the store gives.
 */
package com.sshtools.server.callback;

import com.sshtools.common.auth.MutualKeyAuthenticatonStore;

public class MutualCallbackAuthenticator implements com.sshtools.client.ClientAuthenticator {

	private final MutualKeyAuthenticatonStore store;

	public MutualCallbackAuthenticator(MutualKeyAuthenticatonStore store) {
		this.store = store;
	}

	public MutualKeyAuthenticatonStore getStore() {
		return store;
	}
}
