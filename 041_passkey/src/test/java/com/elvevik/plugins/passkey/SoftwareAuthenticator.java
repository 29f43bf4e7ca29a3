/*
 * Plays the part of a browser's passkey. Each instance makes one P-256 key pair and a random
 * 16-byte credential id. register answers creation options with a none-format attestation, and
 * signIn answers request options with an ECDSA signature. register must run before signIn, because
 * it stores the user handle that signIn sends back. Both calls build authenticator data through
 * authData, which shares one counter, and both wrap their response with the same credential id.
 */
package com.elvevik.plugins.passkey;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;

/**
 * A passkey authenticator as a browser holds one: answers the options of a registration or sign-in
 * with a P-256 key pair, as the JSON a browser posts.
 */
class SoftwareAuthenticator {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final String origin;
	private final KeyPair keys;
	/**
	 * Filled at random in the constructor and sent as both id and rawId.
	 */
	private final byte[] credentialId = new byte[16];
	private byte[] userHandle;
	/**
	 * Raised before each use, so the first authenticator data carries 1 and every later call,
	 * registration or sign-in, carries a higher value.
	 */
	private int counter;

	SoftwareAuthenticator(String origin) throws Exception {
		this.origin = origin;
		var generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		keys = generator.generateKeyPair();
		new java.security.SecureRandom().nextBytes(credentialId);
	}

	String register(String optionsJson) throws Exception {
		var options = JSON.readTree(optionsJson).path("publicKey");
		userHandle = decode(options.path("user").path("id").asText());
		var clientData = clientData("webauthn.create", options);
		var point = ((ECPublicKey) keys.getPublic()).getW();
		// The key map holds the point's x and y as exactly 32 bytes each, which
		// BigInteger.toByteArray alone does not give.
		var cose = map(Map.of(1, 2, 3, -7, -1, 1, -2, fixed(point.getAffineX().toByteArray()), -3, fixed(point.getAffineY().toByteArray())));
		var authData = new ByteArrayOutputStream();
		// After the 37-byte prefix come sixteen zero bytes, the credential id length as a two-byte
		// big-endian number (16), the id itself and the key map.
		authData.write(authData(options.path("rp").path("id").asText(), 0x45));
		authData.write(new byte[16]);
		authData.write(ByteBuffer.allocate(2).putShort((short) credentialId.length).array());
		authData.write(credentialId);
		authData.write(cose);
		var attestation = map(Map.of("fmt", "none", "attStmt", Map.of(), "authData", authData.toByteArray()));
		return credential(Map.of("attestationObject", encode(attestation), "clientDataJSON", encode(clientData)));
	}

	String signIn(String optionsJson, KeyPair signer) throws Exception {
		var options = JSON.readTree(optionsJson).path("publicKey");
		var clientData = clientData("webauthn.get", options);
		var authData = authData(options.path("rpId").asText(), 0x05);
		var signature = Signature.getInstance("SHA256withECDSA");
		// A null signer means the registered key; any other pair yields a signature that the
		// registered public key does not verify.
		signature.initSign((signer == null ? keys : signer).getPrivate());
		signature.update(authData);
		// The signature covers the authenticator data followed by the SHA-256 of the exact client
		// data bytes that are posted, so the hash matches those bytes whatever key order Map.of
		// gives the JSON.
		signature.update(MessageDigest.getInstance("SHA-256").digest(clientData));
		return credential(Map.of("authenticatorData", encode(authData), "clientDataJSON", encode(clientData),
				"signature", encode(signature.sign()), "userHandle", encode(userHandle)));
	}

	private byte[] clientData(String type, JsonNode options) throws Exception {
		return JSON.writeValueAsBytes(Map.of("type", type, "challenge", options.path("challenge").asText(), "origin", origin));
	}

	private byte[] authData(String rpId, int flags) throws Exception {
		// A 32-byte SHA-256 of the relying party id, one flag byte and the four-byte counter: 32 +
		// 1 + 4 = 37 bytes.
		return ByteBuffer.allocate(37).put(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)))
				.put((byte) flags).putInt(++counter).array();
	}

	private String credential(Map<String, String> response) throws Exception {
		return JSON.writeValueAsString(Map.of("id", encode(credentialId), "rawId", encode(credentialId), "type", "public-key",
				"response", response, "clientExtensionResults", Map.of()));
	}

	/**
	 * The coordinate as exactly 32 bytes: a sign byte dropped, leading zeros put back.
	 */
	private static byte[] fixed(byte[] unsigned) {
		var out = new byte[32];
		// toByteArray gives 33 bytes when the top bit is set, with a leading zero, so n is 32 and
		// copying starts at index 1; a 31-byte value gives n = 31, copied into out[1..31] behind
		// one zero.
		var n = Math.min(32, unsigned.length);
		System.arraycopy(unsigned, unsigned.length - n, out, 32 - n, n);
		return out;
	}

	private static String encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	private static byte[] decode(String text) {
		return Base64.getUrlDecoder().decode(text);
	}

	/**
	 * CBOR of a map of small integers, text, bytes and maps.
	 */
	private static byte[] map(Map<?, ?> map) {
		var out = new ByteArrayOutputStream();
		// Major type 5 is a CBOR map, and its head carries the number of key and value pairs.
		head(out, 5, map.size());
		map.forEach((k, v) -> {
			item(out, k);
			item(out, v);
		});
		return out.toByteArray();
	}

	private static void item(ByteArrayOutputStream out, Object value) {
		if (value instanceof Integer i) {
			// Negative integers use major type 1 with the value -1 - i, so -7 becomes 6 and
			// encodes as the single byte 1 << 5 | 6 = 0x26.
			head(out, i < 0 ? 1 : 0, i < 0 ? -1 - i : i);
		} else if (value instanceof String s) {
			head(out, 3, s.getBytes(StandardCharsets.UTF_8).length);
			out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
		} else if (value instanceof byte[] b) {
			head(out, 2, b.length);
			out.writeBytes(b);
		} else {
			// Any other value is taken to be a nested map, and a value of another type fails the
			// cast.
			out.writeBytes(map((Map<?, ?>) value));
		}
	}

	private static void head(ByteArrayOutputStream out, int major, int length) {
		// Lengths below 24 fit in the head's low five bits; 24 adds one length byte and 25 adds
		// two, big-endian, so a 32-byte string starts 0x58 0x20.
		if (length < 24) {
			out.write(major << 5 | length);
		} else if (length < 256) {
			out.write(major << 5 | 24);
			out.write(length);
		} else {
			out.write(major << 5 | 25);
			out.write(length >> 8);
			out.write(length & 0xff);
		}
	}
}
