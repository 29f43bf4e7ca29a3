package com.elvevik.plugins.winlogin.computers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.util.ByteArrayWriter;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Hex;

/**
 * The Windows Credential Provider of one computer, as a test client: registers with the
 * registration key, then signs each request with its own Ed25519 key and checks the server's
 * signed reply. It keeps its cookies (one session) and does not follow redirects.
 */
public class CredentialProvider {

	public static final ObjectMapper JSON = new ObjectMapper();

	final Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(new SecureRandom());
	final String publicKey = Hex.toHexString(key.generatePublicKey().getEncoded());
	final String name;
	final String registrationKey;
	final int port;
	final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	long id;

	public CredentialProvider(int port, String name, String registrationKey) {
		this.port = port;
		this.name = name;
		this.registrationKey = registrationKey;
	}

	public HttpResponse<String> register(String withKey) throws Exception {
		var res = new Browser(port).post("/app/api/computers/register", "name", name, "publicKey", publicKey, "registrationKey", withKey);
		if (res.statusCode() == 200) {
			id = JSON.readTree(res.body()).at("/resource/computerId").asLong();
		}
		return res;
	}

	/**
	 * The X-Computer-Authorization header: nonce, id and the signature of (registration key,
	 * nonce, id) by the key given.
	 */
	public String authorization(byte[] nonce, Ed25519PrivateKeyParameters signingKey) throws Exception {
		try (var signed = new ByteArrayWriter(); var header = new ByteArrayWriter()) {
			signed.writeString(registrationKey);
			signed.writeBinaryString(nonce);
			signed.writeUINT64(id);
			header.writeBinaryString(nonce);
			header.writeUINT64(id);
			header.writeBinaryString(sign(signingKey, signed.toByteArray()));
			return Base64.getEncoder().encodeToString(header.toByteArray());
		}
	}

	/**
	 * A request signed by this computer (a form POST where form values are given).
	 */
	public HttpResponse<String> send(String path, String... form) throws Exception {
		return send(path, new byte[16], form);
	}

	private HttpResponse<String> send(String path, byte[] nonce, String... form) throws Exception {
		new SecureRandom().nextBytes(nonce);
		var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("X-Computer-Authorization", authorization(nonce, key));
		if (form.length > 0) {
			var body = IntStream.range(0, form.length / 2).mapToObj(i -> URLEncoder.encode(form[2 * i], StandardCharsets.UTF_8) + "="
					+ URLEncoder.encode(form[2 * i + 1], StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A signed GET, whose reply must carry the server's signature of (this computer's key, nonce,
	 * id) made with the registration key.
	 */
	public JsonNode get(String path) throws Exception {
		var nonce = new byte[16];
		var res = send(path, nonce);
		assertEquals(200, res.statusCode(), res.body());
		try (var reply = new ByteArrayWriter()) {
			reply.writeString(publicKey);
			reply.writeBinaryString(nonce);
			reply.writeUINT64(id);
			assertTrue(verify(registrationKey, reply.toByteArray(),
					Base64.getDecoder().decode(res.headers().firstValue("X-Computer-Authorization").orElseThrow())),
					"the reply is signed with the registration key");
		}
		return JSON.readTree(res.body());
	}

	/**
	 * An unsigned GET in this computer's session.
	 */
	public HttpResponse<String> open(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static byte[] sign(Ed25519PrivateKeyParameters key, byte[] data) {
		var signer = new Ed25519Signer();
		signer.init(true, key);
		signer.update(data, 0, data.length);
		return signer.generateSignature();
	}

	static boolean verify(String hexKey, byte[] data, byte[] signature) {
		var signer = new Ed25519Signer();
		signer.init(false, new Ed25519PublicKeyParameters(Hex.decode(hexKey), 0));
		signer.update(data, 0, data.length);
		return signer.verifySignature(signature);
	}
}
