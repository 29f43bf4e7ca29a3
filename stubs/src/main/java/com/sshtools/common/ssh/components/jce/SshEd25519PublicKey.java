/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components.jce): an Ed25519 public
 * key, its 32-byte point A read from its X.509 encoding by Bouncy Castle.
 */
package com.sshtools.common.ssh.components.jce;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public class SshEd25519PublicKey extends JavaPublicKey {

	public SshEd25519PublicKey(PublicKey key) {
		super(key);
	}

	public byte[] getA() throws IOException {
		return ((Ed25519PublicKeyParameters) PublicKeyFactory.createKey(getJCEPublicKey().getEncoded())).getEncoded();
	}
}
