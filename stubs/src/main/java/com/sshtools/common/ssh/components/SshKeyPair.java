/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components): a public key with its
 * private key.
 */
package com.sshtools.common.ssh.components;

import com.sshtools.common.ssh.components.jce.JavaPrivateKey;
import com.sshtools.common.ssh.components.jce.JavaPublicKey;
import com.sshtools.common.ssh.components.jce.SshEd25519PrivateKey;
import com.sshtools.common.ssh.components.jce.SshEd25519PublicKey;

import java.security.KeyPair;

public class SshKeyPair {

	private SshPublicKey publicKey;
	private SshPrivateKey privateKey;

	public static SshKeyPair getKeyPair(SshPrivateKey prv, SshPublicKey pub) {
		var pair = new SshKeyPair();
		pair.setPrivateKey(prv);
		pair.setPublicKey(pub);
		return pair;
	}

	public static SshKeyPair of(KeyPair keyPair) {
		if ("ssh-ed25519".equals(org.apache.sshd.common.config.keys.KeyUtils.getKeyType(keyPair.getPublic()))) {
			return getKeyPair(new SshEd25519PrivateKey(keyPair.getPrivate()), new SshEd25519PublicKey(keyPair.getPublic()));
		}
		return getKeyPair(new JavaPrivateKey(keyPair.getPrivate()), new JavaPublicKey(keyPair.getPublic()));
	}

	public SshPublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(SshPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public SshPrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(SshPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * The pair as a JCE key pair.
	 */
	public KeyPair toKeyPair() {
		return new KeyPair(publicKey.getJCEPublicKey(), privateKey.getJCEPrivateKey());
	}
}
