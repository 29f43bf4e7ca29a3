/*
 * Stand-in for the platform that loads these plug-ins: the password handling shared by user
 * databases that hold passwords. Passwords are kept as salted PBKDF2 hashes.
 */
package com.elvevik.api.user;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class PasswordEnabledUserDatabaseImpl implements PasswordEnabledUserDatabase {

	private static final int ITERATIONS = 100_000;

	/**
	 * Where the implementation keeps a user's stored hash.
	 */
	protected abstract String getPasswordHash(User user);

	protected abstract void storePasswordHash(User user, String hash, boolean passwordChangeRequired);

	@Override
	public void setPassword(User user, char[] password, boolean passwordChangeRequired) {
		var salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		storePasswordHash(user, Base64.getEncoder().encodeToString(salt) + ":"
				+ Base64.getEncoder().encodeToString(hash(password, salt)), passwordChangeRequired);
	}

	@Override
	public boolean verifyPassword(User user, char[] password) {
		var stored = getPasswordHash(user);
		if (stored == null || password == null || password.length == 0) {
			return false;
		}
		var parts = stored.split(":");
		var salt = Base64.getDecoder().decode(parts[0]);
		return MessageDigest.isEqual(Base64.getDecoder().decode(parts[1]), hash(password, salt));
	}

	@Override
	public boolean hasPassword(User user) {
		return getPasswordHash(user) != null;
	}

	private static byte[] hash(char[] password, byte[] salt) {
		try {
			var spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
