/*
 * Stand-in for the platform that loads these plug-ins: the password handling shared by user
 * databases that hold passwords. Passwords are kept as salted PBKDF2 hashes. A password that
 * verifies is published as a VerifyPasswordEvent; a listener's exception refuses it.
 */
package com.elvevik.api.user;

import com.elvevik.api.events.EventService;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class PasswordEnabledUserDatabaseImpl implements PasswordEnabledUserDatabase {

	private static final int ITERATIONS = 100_000;

	@Autowired
	private EventService eventService;

	/**
	 * A quick hash of username and password, to recognise the same password of the same user
	 * again (SHA-256, hex).
	 */
	public static String generatePasswordPartHash(String username, String password) {
		return DigestUtils.sha256Hex(username + ":" + password);
	}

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
		if (!MessageDigest.isEqual(Base64.getDecoder().decode(parts[1]), hash(password, salt))) {
			return false;
		}
		eventService.publishEvent(new VerifyPasswordEvent(user, password));
		return true;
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
