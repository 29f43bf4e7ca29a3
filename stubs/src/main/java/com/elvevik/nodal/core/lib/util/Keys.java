/*
 * Stand-in for the VPN library's key helper: a Curve25519 key pair (as WireGuard uses), made with the
 * JDK's X25519 generator, its raw 32-byte keys given in Base64.
 */
package com.elvevik.nodal.core.lib.util;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

public final class Keys {

	public record KeyPair(byte[] privateKey, byte[] publicKey) {

		public String getBase64PrivateKey() {
			return Base64.getEncoder().encodeToString(privateKey);
		}

		public String getBase64PublicKey() {
			return Base64.getEncoder().encodeToString(publicKey);
		}
	}

	private Keys() {
	}

	public static KeyPair genkey() {
		try {
			var kp = KeyPairGenerator.getInstance("X25519").generateKeyPair();
			var priv = kp.getPrivate().getEncoded();
			var pub = kp.getPublic().getEncoded();
			return new KeyPair(Arrays.copyOfRange(priv, priv.length - 32, priv.length),
					Arrays.copyOfRange(pub, pub.length - 32, pub.length));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
