/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): makes new key pairs, by
 * Apache MINA SSHD.
 */
package com.sshtools.common.publickey;

import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.sshd.common.config.keys.KeyUtils;

public class SshKeyPairGenerator {

	public static final String ED25519 = "ed25519";
	public static final String SSH2_RSA = "rsa";

	/**
	 * A key pair of the type (ed25519, rsa, ecdsa, or an SSH key type name) at its usual size.
	 */
	public static SshKeyPair generateKeyPair(String type) throws IOException, SshException {
		return generateKeyPair(type, type.contains("rsa") ? 2048 : 256);
	}

	public static SshKeyPair generateKeyPair(String type, int bits) throws IOException, SshException {
		var keyType = switch (type.toLowerCase()) {
		case ED25519, "ssh-ed25519" -> "ssh-ed25519";
		case SSH2_RSA, "ssh-rsa" -> "ssh-rsa";
		case "ecdsa" -> "ecdsa-sha2-nistp" + bits;
		default -> type;
		};
		try {
			return SshKeyPair.of(KeyUtils.generateKeyPair(keyType, bits));
		} catch (GeneralSecurityException e) {
			throw new SshException(e);
		}
	}
}
