/*
 * Stand-in for the maker's SSH library (com.sshtools.client): signs in with key pairs.
 */
package com.sshtools.client;

import com.sshtools.common.ssh.components.SshKeyPair;

import java.util.List;

public class KeyPairAuthenticator implements ClientAuthenticator {

	private final List<SshKeyPair> keys;

	public KeyPairAuthenticator(SshKeyPair... keys) {
		this.keys = List.of(keys);
	}

	public List<SshKeyPair> getKeys() {
		return keys;
	}
}
