/*
 * Stand-in for the maker's SSH library: an SshPrivateKey over a JCE private key.
 */
package com.sshtools.common.ssh.components.jce;

import com.sshtools.common.ssh.components.SshPrivateKey;

import java.security.PrivateKey;

public class JavaPrivateKey implements SshPrivateKey {

	private final PrivateKey key;

	public JavaPrivateKey(PrivateKey key) {
		this.key = key;
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public PrivateKey getJCEPrivateKey() {
		return key;
	}
}
