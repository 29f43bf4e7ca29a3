/*
 * Stand-in for the maker's SSH library (com.sshtools.server.callback): the sign-in of a callback
 * connection by mutual keys, from the store's keys for the connection's user.
 */
package com.sshtools.server.callback;

import com.sshtools.client.ClientAuthenticator;
import com.sshtools.common.auth.MutualKeyAuthenticatonStore;

public class MutualCallbackAuthenticator implements ClientAuthenticator {

	private final MutualKeyAuthenticatonStore store;

	public MutualCallbackAuthenticator(MutualKeyAuthenticatonStore store) {
		this.store = store;
	}

	public MutualKeyAuthenticatonStore getStore() {
		return store;
	}
}
