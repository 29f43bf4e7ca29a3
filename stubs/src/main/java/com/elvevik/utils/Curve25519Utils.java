/*
 * Stand-in for the platform that loads these plug-ins: text sealed under a Curve25519 shared
 * secret. The key is SHA-256 of the secret and the text's label (so "username" and "password"
 * get different keys); the text is sealed by AES-GCM and given as Base64 of the 12-byte nonce and
 * the sealed bytes.
 */
package com.elvevik.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Curve25519Utils {

	private static final SecureRandom RANDOM = new SecureRandom();

	private Curve25519Utils() {
	}

	/**
	 * The text sealed under the secret for the label; no text gives "".
	 */
	public static String encrypt(byte[] secret, String text, String label) {
		if (text == null) {
			return "";
		}
		try {
			var nonce = new byte[12];
			RANDOM.nextBytes(nonce);
			var cipher = cipher(Cipher.ENCRYPT_MODE, secret, label, nonce);
			var sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The text sealed by encrypt under the same secret and label.
	 *
	 * @throws IllegalArgumentException where it was sealed under another secret or label, or altered
	 */
	public static String decrypt(byte[] secret, String sealedText, String label) {
		var data = Base64.getDecoder().decode(sealedText);
		try {
			var cipher = cipher(Cipher.DECRYPT_MODE, secret, label, java.util.Arrays.copyOf(data, 12));
			return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("The " + label + " cannot be read with this secret", e);
		}
	}

	private static Cipher cipher(int mode, byte[] secret, String label, byte[] nonce) throws GeneralSecurityException {
		var digest = MessageDigest.getInstance("SHA-256");
		digest.update(secret);
		digest.update(label.getBytes(StandardCharsets.UTF_8));
		var cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(digest.digest(), "AES"), new GCMParameterSpec(128, nonce));
		cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
		return cipher;
	}
}
