/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components): an SSH public key.
 * Two keys are equal when their encodings are.
 */
package com.sshtools.common.ssh.components;

import com.sshtools.common.ssh.SshException;

import java.security.PublicKey;

public interface SshPublicKey {

	/**
	 * The SSH name of the key type, e.g. ssh-ed25519 or ssh-rsa.
	 */
	String getAlgorithm();

	int getBitLength();

	/**
	 * The key in SSH wire encoding.
	 */
	byte[] getEncoded() throws SshException;

	/**
	 * SHA256 fingerprint, as OpenSSH prints it.
	 */
	String getFingerprint() throws SshException;

	/**
	 * Verifies a signature in SSH wire encoding (algorithm name, then signature blob) over the data.
	 */
	boolean verifySignature(byte[] signature, byte[] data) throws SshException;

	PublicKey getJCEPublicKey();
}
