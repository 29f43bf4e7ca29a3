/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components.jce): Curve25519 key
 * agreement on raw 32-byte keys, handed to Bouncy Castle's X25519.
 */
package com.sshtools.common.ssh.components.jce;

import org.bouncycastle.math.ec.rfc7748.X25519;

public final class Curve25519 {

	private Curve25519() {
	}

	/**
	 * Writes into P the public key of the private key k (s, a signing key, is not made).
	 */
	public static void keygen(byte[] P, byte[] s, byte[] k) {
		X25519.scalarMultBase(k, 0, P, 0);
	}

	/**
	 * Writes into Z the secret shared by the private key k and the other side's public key P.
	 */
	public static void curve(byte[] Z, byte[] k, byte[] P) {
		X25519.scalarMult(k, 0, P, 0, Z, 0);
	}
}
