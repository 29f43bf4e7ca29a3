/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components.jce): an Ed25519 private
 * key, its 32-byte seed read from its PKCS#8 encoding by Bouncy Castle.
 */
package com.sshtools.common.ssh.components.jce;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;

public class SshEd25519PrivateKey extends JavaPrivateKey {

	public SshEd25519PrivateKey(PrivateKey key) {
		super(key);
	}

	public byte[] getSeed() throws IOException {
		return ((Ed25519PrivateKeyParameters) PrivateKeyFactory.createKey(getJCEPrivateKey().getEncoded())).getEncoded();
	}
}
