/*
 * Stand-in for the Yubico OTP validation service (protocol 2.0): on 127.0.0.1, GET
 * /wsapi/2.0/verify?id&otp&nonce&timestamp&sl&h checks the request's HMAC-SHA1 signature with the
 * API key of the client id, then the one-time password: the first 12 modhex characters name a key
 * it was given, the other 32 are that key's AES-128 block (private id, counters, CRC). It answers
 * OK, BAD_OTP, REPLAYED_OTP (a counter not above the last one seen), BAD_SIGNATURE or
 * NO_SUCH_CLIENT in signed key=value lines. Keys made here (Key) give one-time passwords as a
 * device does when touched.
 */
package stubs.yubico;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers each verify request: the query is parsed into sorted parameters, the client id picks the
 * secret, an `h` parameter is checked against the raw query, then `check` decrypts the OTP with
 * the `Key` registered under its public id and compares its counter with the last one kept in
 * `lastCounter`. The reply is signed with that same client secret.
 */
public class YubicoValidationStandIn {

	private static final String MODHEX = "cbdefghijklnrtuv";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer server;
	private final Map<Integer, byte[]> clients = new ConcurrentHashMap<>();
	private final Map<String, Key> keys = new ConcurrentHashMap<>();
	private final Map<String, Integer> lastCounter = new ConcurrentHashMap<>();

	private YubicoValidationStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one).
	 */
	public static YubicoValidationStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new YubicoValidationStandIn(server);
		server.createContext("/wsapi/2.0/verify", standIn::verify);
		server.start();
		return standIn;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/wsapi/2.0/verify";
	}

	/**
	 * Adds an API client; its key (Base64) is returned.
	 */
	public String addClient(int clientId) {
		var secret = new byte[20];
		RANDOM.nextBytes(secret);
		clients.put(clientId, secret);
		return Base64.getEncoder().encodeToString(secret);
	}

	/**
	 * Makes a new key that this service knows.
	 */
	public Key newKey() {
		var key = new Key();
		keys.put(key.publicId, key);
		return key;
	}

	public void stop() {
		server.stop(0);
	}

	private void verify(HttpExchange exchange) throws IOException {
		var query = exchange.getRequestURI().getRawQuery();
		var params = new TreeMap<String, String>();
		for (var pair : query == null ? new String[0] : query.split("&")) {
			var kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		var reply = new TreeMap<String, String>();
		reply.put("otp", params.getOrDefault("otp", ""));
		reply.put("nonce", params.getOrDefault("nonce", ""));
		reply.put("t", java.time.Instant.now().toString());
		// A request without `nonce` is still answered here, and one without `otp` gets BAD_OTP,
		// whereas the real service refuses a missing parameter with MISSING_PARAMETER.
		var secret = params.containsKey("id") && params.get("id").matches("\\d+") ? clients.get(Integer.valueOf(params.get("id"))) : null;
		if (secret == null) {
			reply.put("status", "NO_SUCH_CLIENT");
		} else if (params.containsKey("h") && !hmac(secret, query.substring(0, query.lastIndexOf("&h="))).equals(params.get("h"))) {
			reply.put("status", "BAD_SIGNATURE");
		} else {
			// `sl` is always 100 and the request's `timestamp` and `sl` are ignored, so unlike the
			// real service the reply never carries the `timestamp`, `sessioncounter` or
			// `sessionuse` fields for `timestamp=1`.
			reply.put("sl", "100");
			reply.put("status", check(params.get("otp")));
		}
		if (secret != null) {
			reply.put("h", hmac(secret, reply.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"))));
		}
		var body = reply.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue() + "\r\n").collect(Collectors.joining())
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String check(String otp) {
		if (otp == null || otp.length() != 44 || !otp.chars().allMatch(c -> MODHEX.indexOf(c) >= 0)) {
			return "BAD_OTP";
		}
		var key = keys.get(otp.substring(0, 12));
		if (key == null) {
			return "BAD_OTP";
		}
		var block = key.crypt(Cipher.DECRYPT_MODE, fromModhex(otp.substring(12)));
		if (crc(block, 16) != 0xf0b8 || !java.util.Arrays.equals(java.util.Arrays.copyOf(block, 6), key.privateId)) {
			return "BAD_OTP";
		}
		var counter = ((block[7] & 0xff) << 16 | (block[6] & 0xff) << 8 | (block[11] & 0xff));
		synchronized (lastCounter) {
			if (counter <= lastCounter.getOrDefault(key.publicId, -1)) {
				return "REPLAYED_OTP";
			}
			lastCounter.put(key.publicId, counter);
		}
		return "OK";
	}

	private static String hmac(byte[] secret, String text) {
		try {
			var mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret, "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int crc(byte[] data, int length) {
		int crc = 0xffff;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xff;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
			}
		}
		return crc;
	}

	private static String toModhex(byte[] data) {
		var text = new StringBuilder();
		for (var b : data) {
			text.append(MODHEX.charAt((b >> 4) & 0xf)).append(MODHEX.charAt(b & 0xf));
		}
		return text.toString();
	}

	private static byte[] fromModhex(String text) {
		var data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (MODHEX.indexOf(text.charAt(2 * i)) << 4 | MODHEX.indexOf(text.charAt(2 * i + 1)));
		}
		return data;
	}

	/**
	 * A key: its public id (12 modhex characters), private id and AES key; each touch gives the next
	 * one-time password.
	 */
	public static class Key {

		private final byte[] aes = new byte[16];
		private final byte[] privateId = new byte[6];
		private final String publicId;
		private int uses;

		Key() {
			RANDOM.nextBytes(aes);
			RANDOM.nextBytes(privateId);
			var id = new byte[6];
			RANDOM.nextBytes(id);
			publicId = toModhex(id);
		}

		public String getPublicId() {
			return publicId;
		}

		public synchronized String touch() {
			uses++;
			var block = new byte[16];
			System.arraycopy(privateId, 0, block, 0, 6);
			block[6] = (byte) (uses >> 8);
			block[7] = (byte) (uses >> 16);
			block[11] = (byte) uses;
			var rnd = new byte[5];
			RANDOM.nextBytes(rnd);
			System.arraycopy(rnd, 0, block, 8, 3);
			System.arraycopy(rnd, 3, block, 12, 2);
			var crc = ~crc(block, 14) & 0xffff;
			block[14] = (byte) crc;
			block[15] = (byte) (crc >> 8);
			return publicId + toModhex(crypt(Cipher.ENCRYPT_MODE, block));
		}

		byte[] crypt(int mode, byte[] block) {
			try {
				var cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(mode, new SecretKeySpec(aes, "AES"));
				return cipher.doFinal(block);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
