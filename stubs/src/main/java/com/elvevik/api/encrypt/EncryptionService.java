/*
 * Stand-in for the platform that loads these plug-ins: encrypts secrets kept in objects (AES-GCM
 * with a key made at start; the objects live in memory as long). Text that encrypt did not make
 * comes back from decrypt as it is.
 */
package com.elvevik.api.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.springframework.stereotype.Service;

@Service
public class EncryptionService {

	private static final String PREFIX = "!ENC!";

	private final SecretKey key;
	private final SecureRandom random = new SecureRandom();

	public EncryptionService() throws GeneralSecurityException {
		var generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		key = generator.generateKey();
	}

	public boolean isEncrypted(String text) {
		return text != null && text.startsWith(PREFIX);
	}

	public String encrypt(String text) {
		if (text == null || isEncrypted(text)) {
			return text;
		}
		try {
			var iv = new byte[12];
			random.nextBytes(iv);
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			var sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String decrypt(String text) {
		if (!isEncrypted(text)) {
			return text;
		}
		try {
			var data = Base64.getDecoder().decode(text.substring(PREFIX.length()));
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
			return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
