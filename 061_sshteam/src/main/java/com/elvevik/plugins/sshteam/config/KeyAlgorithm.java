package com.elvevik.plugins.sshteam.config;

/**
 * The key types a tenant's certificate authority keys are made with: the key-type name given to
 * the key pair generator and the key size.
 */
public enum KeyAlgorithm {

	RSA("rsa", 2048), ED25519("ed25519", 256);

	private final String algorithm;
	private final int bits;

	KeyAlgorithm(String algorithm, int bits) {
		this.algorithm = algorithm;
		this.bits = bits;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int getBits() {
		return bits;
	}
}
