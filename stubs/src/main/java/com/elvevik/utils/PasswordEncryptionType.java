/*
 * Stand-in for the platform that loads these plug-ins: the ways a secret is hashed, PBKDF2 with
 * HMAC-SHA512 and a number of iterations.
 */
package com.elvevik.utils;

public enum PasswordEncryptionType {

	PBKDF2_SHA512_50000(50_000), PBKDF2_SHA512_100000(100_000);

	private final int iterations;

	PasswordEncryptionType(int iterations) {
		this.iterations = iterations;
	}

	public int getIterations() {
		return iterations;
	}
}
