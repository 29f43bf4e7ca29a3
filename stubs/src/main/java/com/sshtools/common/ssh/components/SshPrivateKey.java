/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components): an SSH private key.
 */
package com.sshtools.common.ssh.components;

import java.io.IOException;
import java.security.PrivateKey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

public interface SshPrivateKey {

	String getAlgorithm();

	PrivateKey getJCEPrivateKey();

	/**
	 * The SSH signature of the data (the algorithm's name, then the signature blob), by Apache
	 * MINA SSHD; RSA keys sign with rsa-sha2-256.
	 */
	default byte[] sign(byte[] data) throws IOException {
		try {
			var type = KeyUtils.getKeyType(getJCEPrivateKey());
			var factory = BuiltinSignatures.fromFactoryName(KeyUtils.RSA_SHA256_KEY_TYPE_ALIAS.equals(type) || "ssh-rsa".equals(type)
					? KeyUtils.RSA_SHA256_KEY_TYPE_ALIAS : type);
			var signer = factory.create();
			signer.initSigner(null, getJCEPrivateKey());
			signer.update(null, data);
			var out = new ByteArrayBuffer();
			out.putString(factory.getName());
			out.putBytes(signer.sign(null));
			return out.getCompactData();
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
