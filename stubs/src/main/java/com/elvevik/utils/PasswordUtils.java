/*
 * Stand-in for the platform that loads these plug-ins: salts and hashes of secrets, by the JDK's
 * PBKDF2.
 */
package com.elvevik.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordUtils {

	public static byte[] generateSalt() {
		var salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return salt;
	}

	public static byte[] getEncryptedPassword(char[] password, byte[] salt, PasswordEncryptionType type)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		var spec = new PBEKeySpec(password, salt, type.getIterations(), 512);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
	}
}
