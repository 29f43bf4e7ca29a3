package com.elvevik.plugins.sshteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.OpenSshCertificate;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The SSH certificate authority: a server joins it and gets the CA keys to trust; a user's key is
 * signed, under the access policy that matches the server, user and time, into a certificate that
 * an SSH server trusting the CA accepts.
 */
@ProgramTest
class CertificateAuthorityTest {

	static final ObjectMapper JSON = new ObjectMapper();
	static final HttpClient HTTP = HttpClient.newHttpClient();

	/** The SSH client tool's DPoP key and its signing token (the licence allows a user few of them). */
	static ECKey dpopKey;
	static String signToken;

	@LocalServerPort
	int port;

	Browser admin;

	@BeforeEach
	void signIn() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
	}

	String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	static String form(String... nameValues) {
		return IntStream.range(0, nameValues.length / 2).mapToObj(i -> URLEncoder.encode(nameValues[2 * i], StandardCharsets.UTF_8)
				+ "=" + URLEncoder.encode(nameValues[2 * i + 1], StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}

	String proof(String path, String accessToken) throws Exception {
		var claims = new JWTClaimsSet.Builder().jwtID(UUID.randomUUID().toString()).claim("htm", "POST")
				.claim("htu", url(path)).issueTime(new Date());
		if (accessToken != null) {
			claims.claim("ath", Base64URL.encode(MessageDigest.getInstance("SHA-256")
					.digest(accessToken.getBytes(StandardCharsets.US_ASCII))).toString());
		}
		var jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.ES256).type(new JOSEObjectType("dpop+jwt"))
				.jwk(dpopKey.toPublicJWK()).build(), claims.build());
		jwt.sign(new ECDSASigner(dpopKey));
		return jwt.serialize();
	}

	HttpResponse<String> post(String path, List<String> headers, String... nameValues) throws Exception {
		var request = HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(nameValues)));
		for (int i = 0; i < headers.size(); i += 2) {
			request.header(headers.get(i), headers.get(i + 1));
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A token of the scopes for admin, bound to the DPoP key where asked.
	 */
	String token(String scopes, boolean dpop) throws Exception {
		var response = post("/oauth2/token", dpop ? List.of("DPoP", proof("/oauth2/token", null)) : List.of(),
				"grant_type", "password", "username", "admin", "password", ProgramTest.ADMIN_PASSWORD, "scope", scopes);
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body()).path("access_token").asText();
	}

	synchronized String signToken() throws Exception {
		if (signToken == null) {
			dpopKey = new ECKeyGenerator(Curve.P_256).generate();
			signToken = token("sshteam-sign sshteam-authorize", true);
		}
		return signToken;
	}

	/**
	 * Joins a server of the host key with the tag; returns the CA keys it is to trust.
	 */
	List<PublicKey> join(String name, PublicKey hostKey, String tag) throws Exception {
		var response = post("/ssh/join", List.of("Authorization", "Bearer " + token("sshteam-ca-authority", false)),
				"hostname", name + ".example.test", "ipAddress", "127.0.0.1", "fingerprint", KeyUtils.getFingerPrint(hostKey),
				"name", name, "port", "22", "osFamily", "Linux", "osVersion", "test", "tag", tag);
		assertEquals(200, response.statusCode(), response.body());
		var keys = new ArrayList<PublicKey>();
		for (var line : response.body().split("\n")) {
			keys.add(PublicKeyEntry.parsePublicKeyEntry(line).resolvePublicKey(null, null, null));
		}
		return keys;
	}

	HttpResponse<String> sign(KeyPair user, String principal, PublicKey hostKey) throws Exception {
		var token = signToken();
		return post("/ssh/sign", List.of("Authorization", "DPoP " + token, "DPoP", proof("/ssh/sign", token)),
				"publicKey", PublicKeyEntry.toString(user.getPublic()), "username", principal, "algorithm", "ED25519",
				"fingerprint", KeyUtils.getFingerPrint(hostKey), "signature", "unused");
	}

	static String policy(String name, String principal, String tag, String day, String start, String end, boolean push)
			throws Exception {
		var policy = JSON.createObjectNode().put("name", name).put("enabled", true).put("priority", 1)
				.put("requirePushAuth", push).put("biometricPolicy", "none").put("permitPty", true).put("permitUserRc", true)
				.put("permitX11", false).put("permitForwarding", false).put("permitAgentForwarding", false);
		policy.putArray("principals").add(principal);
		policy.putArray("matchTags").add(tag);
		policy.putArray("sourceIPConstraints");
		policy.putArray("roles").addObject().put("uuid", "everyone");
		var times = policy.putArray("timeRestrictions");
		if (day != null) {
			times.addObject().put("day", day).put("startTime", start).put("endTime", end);
		}
		return JSON.writeValueAsString(policy);
	}

	static KeyPair ed25519() throws Exception {
		return KeyUtils.generateKeyPair("ssh-ed25519", 256);
	}

	/**
	 * Whether an SSH server of the host key, trusting the CA keys, lets the user in with the
	 * certificate.
	 */
	static boolean accepted(KeyPair hostKey, List<PublicKey> trusted, String principal, OpenSshCertificate cert,
			KeyPair user) throws Exception {
		var server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
		server.setPublickeyAuthenticator((username, key, session) -> key instanceof OpenSshCertificate c
				&& trusted.stream().anyMatch(ca -> KeyUtils.compareKeys(ca, c.getCaPubKey())));
		server.start();
		var client = SshClient.setUpDefaultClient();
		client.start();
		try (var session = client.connect(principal, "127.0.0.1", server.getPort()).verify(Duration.ofSeconds(10)).getSession()) {
			session.addPublicKeyIdentity(new KeyPair(cert, user.getPrivate()));
			return session.auth().await(Duration.ofSeconds(10)) && session.isAuthenticated();
		} finally {
			client.stop();
			server.stop(true);
		}
	}

	@Test
	void joinedServerAcceptsTheSignedKeyWithinThePolicysTime() throws Exception {
		var hostKey = ed25519();
		var trusted = join("web-1", hostKey.getPublic(), "web");
		assertEquals(2, trusted.size());
		var saved = admin.postJson("/app/api/objects/sshAccessPolicies",
				policy("Web deploy", "deploy", "web", "ALL_WEEK", "0:00", "23:59", false));
		assertEquals(200, saved.statusCode(), saved.body());

		var user = ed25519();
		var signed = sign(user, "deploy", hostKey.getPublic());
		assertEquals(200, signed.statusCode(), signed.body());
		var cert = assertInstanceOf(OpenSshCertificate.class,
				PublicKeyEntry.parsePublicKeyEntry(signed.body().trim()).resolvePublicKey(null, null, null));
		assertEquals(List.of("deploy"), List.copyOf(cert.getPrincipals()));
		assertTrue(cert.getValidBefore() - cert.getValidAfter() <= 300);
		assertTrue(accepted(hostKey, trusted, "deploy", cert, user));

		// outside the policy's hours, or for a principal it does not list, nothing is signed
		var uuid = JSON.readTree(saved.body()).at("/resource/uuid").asText();
		var later = (java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour() + 2) % 24;
		var closed = (com.fasterxml.jackson.databind.node.ObjectNode) JSON.readTree(
				policy("Web deploy", "deploy", "web", "ALL_WEEK", later + ":00", later + ":59", false));
		assertEquals(200, admin.postJson("/app/api/objects/sshAccessPolicies", JSON.writeValueAsString(closed.put("uuid", uuid)))
				.statusCode());
		assertEquals(401, sign(user, "deploy", hostKey.getPublic()).statusCode());
		assertEquals(401, sign(user, "root", hostKey.getPublic()).statusCode());
	}
}
