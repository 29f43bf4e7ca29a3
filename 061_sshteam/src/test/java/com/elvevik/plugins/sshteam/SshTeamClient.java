package com.elvevik.plugins.sshteam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvevik.api.app.ProgramTest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;

/**
 * What the tests do as the join script and the SSH client tool do: take OAuth2 tokens for admin
 * (the signing one bound to a DPoP key), join servers and ask for certificates.
 */
public class SshTeamClient {

	/**
	 * Shared Jackson mapper, also imported by the tests to parse responses and edit policy JSON.
	 */
	public static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * One JDK client for all instances; it has no cookie handler, so every call authenticates by
	 * header alone.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();

	/** The client tool's DPoP key and signing token, shared: the licence allows a user few of them. */
	static ECKey dpopKey;
	static String signToken;

	private final int port;

	public SshTeamClient(int port) {
		this.port = port;
	}

	/**
	 * proof puts this same text in the htu claim, so it matches the URL the request is sent to.
	 */
	public String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/**
	 * Takes names and values in pairs, URL-encodes each in UTF-8 and joins them with &:
	 * form("a","1","b","x y") gives a=1&b=x+y. An odd trailing name is dropped, since the range
	 * stops at length/2.
	 */
	public static String form(String... nameValues) {
		return IntStream.range(0, nameValues.length / 2).mapToObj(i -> URLEncoder.encode(nameValues[2 * i], StandardCharsets.UTF_8)
				+ "=" + URLEncoder.encode(nameValues[2 * i + 1], StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}

	/**
	 * Builds a DPoP proof: a fresh jti, method POST, the full URL and the issue time, signed ES256
	 * with dpopKey, whose public JWK sits in the header under type dpop+jwt; dpopKey must
	 * therefore be set before this is called.
	 */
	String proof(String path, String accessToken) throws Exception {
		var claims = new JWTClaimsSet.Builder().jwtID(UUID.randomUUID().toString()).claim("htm", "POST")
				.claim("htu", url(path)).issueTime(new Date());
		// For the token request itself there is no token yet, so ath, the base64url SHA-256 of the
		// token's ASCII bytes, is left out.
		if (accessToken != null) {
			claims.claim("ath", Base64URL.encode(MessageDigest.getInstance("SHA-256")
					.digest(accessToken.getBytes(StandardCharsets.US_ASCII))).toString());
		}
		var jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.ES256).type(new JOSEObjectType("dpop+jwt"))
				.jwk(dpopKey.toPublicJWK()).build(), claims.build());
		jwt.sign(new ECDSASigner(dpopKey));
		return jwt.serialize();
	}

	/**
	 * headers is a flat list of name, value pairs added in order; an empty list sends only the
	 * form content type.
	 */
	public HttpResponse<String> post(String path, List<String> headers, String... nameValues) throws Exception {
		var request = HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(nameValues)));
		for (int i = 0; i < headers.size(); i += 2) {
			request.header(headers.get(i), headers.get(i + 1));
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public HttpResponse<String> postJson(String path, String json) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A token of the scopes for admin (Bearer).
	 */
	public String token(String scopes) throws Exception {
		// Password grant as admin with space-separated scopes and no DPoP header, so a plain
		// Bearer token comes back; a non-200 answer fails the calling test here.
		var response = post("/oauth2/token", List.of(), "grant_type", "password", "username", "admin", "password",
				ProgramTest.ADMIN_PASSWORD, "scope", scopes);
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body()).path("access_token").asText();
	}

	/**
	 * Fetched on first use only: a new P-256 key is made and its proof sent with the password
	 * grant for sshteam-sign and sshteam-authorize, and the answer must be of type DPoP.
	 * synchronized makes concurrent callers share one key and token.
	 */
	synchronized String signToken() throws Exception {
		if (signToken == null) {
			// Assigned before proof runs, since proof reads it for both the header key and the
			// signature.
			dpopKey = new ECKeyGenerator(Curve.P_256).generate();
			var response = post("/oauth2/token", List.of("DPoP", proof("/oauth2/token", null)), "grant_type", "password",
					"username", "admin", "password", ProgramTest.ADMIN_PASSWORD, "scope", "sshteam-sign sshteam-authorize");
			assertEquals(200, response.statusCode(), response.body());
			assertEquals("DPoP", JSON.readTree(response.body()).path("token_type").asText());
			signToken = JSON.readTree(response.body()).path("access_token").asText();
		}
		return signToken;
	}

	public HttpResponse<String> join(String name, PublicKey hostKey, String tag) throws Exception {
		return post("/ssh/join", List.of("Authorization", "Bearer " + token("sshteam-ca-authority")),
				"hostname", name + ".example.test", "ipAddress", "127.0.0.1", "fingerprint", KeyUtils.getFingerPrint(hostKey),
				"name", name, "port", "22", "osFamily", "Linux", "osVersion", "test", "tag", tag);
	}

	/**
	 * Joins a server of the host key with the tag; returns the CA keys it is to trust.
	 */
	public List<PublicKey> joined(String name, PublicKey hostKey, String tag) throws Exception {
		var response = join(name, hostKey, tag);
		assertEquals(200, response.statusCode(), response.body());
		var keys = new ArrayList<PublicKey>();
		// Each line of the body is parsed as one public-key entry, giving one CA key per line.
		for (var line : response.body().split("\n")) {
			keys.add(PublicKeyEntry.parsePublicKeyEntry(line).resolvePublicKey(null, null, null));
		}
		return keys;
	}

	public HttpResponse<String> sign(KeyPair user, String principal, PublicKey hostKey) throws Exception {
		// Defaults to the ED25519 CA.
		return sign(user, principal, hostKey, "ED25519");
	}

	/**
	 * Asks for a certificate of the user's key signed by the CA of the algorithm.
	 */
	public HttpResponse<String> sign(KeyPair user, String principal, PublicKey hostKey, String algorithm) throws Exception {
		var token = signToken();
		// Authorization uses the DPoP scheme while the DPoP header carries a proof bound to
		// /ssh/sign and this token; the target server is named by its host key fingerprint.
		return post("/ssh/sign", List.of("Authorization", "DPoP " + token, "DPoP", proof("/ssh/sign", token)),
				"publicKey", PublicKeyEntry.toString(user.getPublic()), "username", principal, "algorithm", algorithm,
				"fingerprint", KeyUtils.getFingerPrint(hostKey), "signature", "unused");
	}

	/**
	 * An access policy for the principal on servers of the tag, for everyone, with one time window
	 * where a day is given.
	 */
	public static String policy(String name, String principal, String tag, String day, String start, String end,
			boolean push) throws Exception {
		// Fixed settings: enabled, priority 1, PTY and user rc allowed, X11 and every kind of
		// forwarding off, biometric policy none; only requirePushAuth comes from push.
		var policy = JSON.createObjectNode().put("name", name).put("enabled", true).put("priority", 1)
				.put("requirePushAuth", push).put("biometricPolicy", "none").put("permitPty", true).put("permitUserRc", true)
				.put("permitX11", false).put("permitForwarding", false).put("permitAgentForwarding", false);
		policy.putArray("principals").add(principal);
		policy.putArray("matchTags").add(tag);
		policy.putArray("sourceIPConstraints");
		// Granted to the role whose uuid is everyone, so test users need no role of their own.
		policy.putArray("roles").addObject().put("uuid", "everyone");
		var times = policy.putArray("timeRestrictions");
		// With day null, timeRestrictions stays an empty array and start and end are not used.
		if (day != null) {
			times.addObject().put("day", day).put("startTime", start).put("endTime", end);
		}
		return JSON.writeValueAsString(policy);
	}

	public static KeyPair ed25519() throws Exception {
		// Ed25519 pair from MINA SSHD's KeyUtils, used by the tests both as host keys and as user
		// keys.
		return KeyUtils.generateKeyPair("ssh-ed25519", 256);
	}
}
