package com.elvevik.plugins.keys;

/**
 * The kinds and sizes of public key a user may hold.
 */
public enum PublicKeyType {

	ECDSAwith256bits(256), ECDSAwith384bits(384), ECDSAwith521bits(521), ED25519(256), ED448(448),
	RSAwith2048bits(2048), RSAwith3192bits(3192), RSAwith4096bits(4096);

	private final int bits;

	PublicKeyType(int bits) {
		this.bits = bits;
	}

	public int getBits() {
		return bits;
	}
}
