/*
 * Stand-in for the maker's SSH library: an SshPublicKey over a JCE public key, encoded, fingerprinted
 * and checked by Apache MINA SSHD.
 */
package com.sshtools.common.ssh.components.jce;

import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

public class JavaPublicKey implements SshPublicKey {

	private final PublicKey key;

	public JavaPublicKey(PublicKey key) {
		this.key = key;
	}

	@Override
	public String getAlgorithm() {
		return KeyUtils.getKeyType(key);
	}

	@Override
	public int getBitLength() {
		if (key instanceof RSAPublicKey rsa) {
			return rsa.getModulus().bitLength();
		}
		if (key instanceof ECPublicKey ec) {
			return ec.getParams().getOrder().bitLength();
		}
		return 256;
	}

	@Override
	public byte[] getEncoded() throws SshException {
		var buf = new ByteArrayBuffer();
		buf.putPublicKey(key);
		return buf.getCompactData();
	}

	@Override
	public String getFingerprint() throws SshException {
		return KeyUtils.getFingerPrint(key);
	}

	@Override
	public boolean verifySignature(byte[] signature, byte[] data) throws SshException {
		try {
			var algorithm = new ByteArrayBuffer(signature).getString();
			var factory = BuiltinSignatures.fromFactoryName(algorithm);
			if (factory == null) {
				return false;
			}
			var verifier = factory.create();
			verifier.initVerifier(null, key);
			verifier.update(null, data);
			return verifier.verify(null, signature);
		} catch (Exception e) {
			throw new SshException(e);
		}
	}

	@Override
	public PublicKey getJCEPublicKey() {
		return key;
	}

	@Override
	public boolean equals(Object obj) {
		try {
			return obj instanceof SshPublicKey k && Arrays.equals(getEncoded(), k.getEncoded());
		} catch (SshException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		try {
			return Arrays.hashCode(getEncoded());
		} catch (SshException e) {
			return 0;
		}
	}
}
