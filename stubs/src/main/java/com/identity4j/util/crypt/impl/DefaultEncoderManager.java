/*
 * Stand-in for the maker's identity library (com.identity4j.util.crypt.impl): the encoders by id.
 * It holds message-digest encoders (Base64 of the digest of the value), each under the JDK name of
 * its digest in lower case: "sha-1", "sha-256", "sha-512", "md5".
 */
package com.identity4j.util.crypt.impl;

import com.identity4j.util.crypt.Encoder;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultEncoderManager {

	private static final DefaultEncoderManager INSTANCE = new DefaultEncoderManager();

	private final Map<String, Encoder> encoders = new ConcurrentHashMap<>();

	private DefaultEncoderManager() {
		for (var algorithm : new String[] { "SHA-1", "SHA-256", "SHA-512", "MD5" }) {
			addEncoder(digest(algorithm));
		}
	}

	public static DefaultEncoderManager getInstance() {
		return INSTANCE;
	}

	public void addEncoder(Encoder encoder) {
		encoders.put(encoder.getId(), encoder);
	}

	/**
	 * The encoder of that id, or null.
	 */
	public Encoder getEncoderById(String id) {
		return encoders.get(id);
	}

	private static Encoder digest(String algorithm) {
		return new Encoder() {

			@Override
			public String getId() {
				return algorithm.toLowerCase();
			}

			@Override
			public boolean match(byte[] encodedData, byte[] unencodedData, byte[] passphrase, String charset) {
				try {
					var hash = MessageDigest.getInstance(algorithm).digest(unencodedData);
					return MessageDigest.isEqual(Base64.getDecoder().decode(new String(encodedData, Charset.forName(charset)).trim()), hash);
				} catch (NoSuchAlgorithmException | IllegalArgumentException e) {
					return false;
				}
			}
		};
	}
}
