/*
 * Tests the certificate authority end to end against the running program: a SshTeamClient joins
 * servers and asks for signed keys, while a signed-in admin Browser saves access policies through
 * the objects API. Each certificate is parsed with Apache MINA SSHD and then proven by a real
 * login against a short-lived SshServer that only admits certificates signed by a CA key the join
 * returned. The first test signs under a policy, then rewrites that same policy by its uuid to an
 * hour window excluding now and expects refusals. The other tests cover join conflicts, token
 * scope and proof checks, and the served join scripts.
 */
package com.elvevik.plugins.sshteam;

import static com.elvevik.plugins.sshteam.SshTeamClient.JSON;
import static com.elvevik.plugins.sshteam.SshTeamClient.ed25519;
import static com.elvevik.plugins.sshteam.SshTeamClient.policy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;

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

	/**
	 * Random port Spring Boot gave the program; the browser and the client are both built from it.
	 */
	@LocalServerPort
	int port;

	Browser admin;

	SshTeamClient client;

	/**
	 * Each test signs in afresh, but the client's DPoP token is static in SshTeamClient and so
	 * carries across tests.
	 */
	@BeforeEach
	void signIn() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		client = new SshTeamClient(port);
	}

	/**
	 * Whether an SSH server of the host key, trusting the CA keys, lets the user in with the
	 * certificate.
	 */
	static boolean accepted(KeyPair hostKey, List<PublicKey> trusted, String principal, OpenSshCertificate cert,
			KeyPair user) throws Exception {
		var server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port; server.getPort() after start returns the real one
		// used by connect.
		server.setPort(0);
		server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
		// Admits a key only if it is an OpenSSH certificate whose signing CA key equals one of the
		// trusted keys; the username is not compared here.
		server.setPublickeyAuthenticator((username, key, session) -> key instanceof OpenSshCertificate c
				&& trusted.stream().anyMatch(ca -> KeyUtils.compareKeys(ca, c.getCaPubKey())));
		server.start();
		var ssh = SshClient.setUpDefaultClient();
		ssh.start();
		// The principal is sent as the SSH username; connecting and authenticating each wait at
		// most ten seconds.
		try (var session = ssh.connect(principal, "127.0.0.1", server.getPort()).verify(Duration.ofSeconds(10)).getSession()) {
			// Pairs the certificate as the public key with the user's own private key, as an
			// OpenSSH client does with a -cert.pub file.
			session.addPublicKeyIdentity(new KeyPair(cert, user.getPrivate()));
			// Both checks are needed: await tells whether the attempt finished in time,
			// isAuthenticated whether it succeeded.
			return session.auth().await(Duration.ofSeconds(10)) && session.isAuthenticated();
		} finally {
			// Stopped in finally so a failed login leaves no client or listening server behind;
			// stop(true) stops the server at once.
			ssh.stop();
			server.stop(true);
		}
	}

	@Test
	void joinedServerAcceptsTheSignedKeyWithinThePolicysTime() throws Exception {
		var hostKey = ed25519();
		var trusted = client.joined("web-1", hostKey.getPublic(), "web");
		// The join answers with CA keys one per line; two come back, and certificates from both
		// the default ED25519 and the RSA request must verify against them.
		assertEquals(2, trusted.size());
		var saved = admin.postJson("/app/api/objects/sshAccessPolicies",
				policy("Web deploy", "deploy", "web", "ALL_WEEK", "0:00", "23:59", false));
		assertEquals(200, saved.statusCode(), saved.body());

		var user = ed25519();
		var signed = client.sign(user, "deploy", hostKey.getPublic());
		assertEquals(200, signed.statusCode(), signed.body());
		// The body is one OpenSSH public-key line; resolving it without resolver or session must
		// give a certificate, not a plain key.
		var cert = assertInstanceOf(OpenSshCertificate.class,
				PublicKeyEntry.parsePublicKeyEntry(signed.body().trim()).resolvePublicKey(null, null, null));
		assertEquals(List.of("deploy"), List.copyOf(cert.getPrincipals()));
		// Certificate times are epoch seconds, so the certificate lives at most five minutes.
		assertTrue(cert.getValidBefore() - cert.getValidAfter() <= 300);
		assertTrue(accepted(hostKey, trusted, "deploy", cert, user));
		// The fourth argument picks the RSA CA; the user's key stays Ed25519.
		var byRsa = client.sign(user, "deploy", hostKey.getPublic(), "RSA");
		assertEquals(200, byRsa.statusCode(), byRsa.body());
		assertTrue(accepted(hostKey, trusted, "deploy",
				(OpenSshCertificate) PublicKeyEntry.parsePublicKeyEntry(byRsa.body().trim()).resolvePublicKey(null, null, null), user));

		// outside the policy's hours, or for a principal it does not list, nothing is signed
		var later = (LocalTime.now(ZoneOffset.UTC).getHour() + 2) % 24;
		// later is two hours past the current UTC hour, wrapping at midnight: at 23:10 UTC it is
		// 1, giving a 1:00 to 1:59 window that excludes now.
		var closed = (ObjectNode) JSON.readTree(policy("Web deploy", "deploy", "web", "ALL_WEEK", later + ":00", later + ":59", false));
		// Copying the saved uuid makes the post update the existing policy instead of adding a
		// second one that would still allow signing.
		closed.put("uuid", JSON.readTree(saved.body()).at("/resource/uuid").asText());
		assertEquals(200, admin.postJson("/app/api/objects/sshAccessPolicies", JSON.writeValueAsString(closed)).statusCode());
		// The same user and server now fall outside the window, and the refusal is a 401.
		assertEquals(401, client.sign(user, "deploy", hostKey.getPublic()).statusCode());
		// root is not among the policy's principals.
		assertEquals(401, client.sign(user, "root", hostKey.getPublic()).statusCode());
	}

	@Test
	void joinRefusesAnotherServersFingerprintAndTokensWithoutScopeOrProof() throws Exception {
		var hostKey = ed25519();
		assertEquals(200, client.join("app-1", hostKey.getPublic(), "app").statusCode());
		// Joining again with the same name and host key is accepted.
		assertEquals(200, client.join("app-1", hostKey.getPublic(), "app").statusCode());
		// A different name with an already joined fingerprint conflicts.
		assertEquals(409, client.join("app-2", hostKey.getPublic(), "app").statusCode());

		// the platform's OAuth2 checks: a token of the scope, and for signing a DPoP proof of its key
		assertEquals(401, client.post("/ssh/join", List.of(), "name", "app-3").statusCode());
		// A valid Bearer token of another scope is forbidden rather than unauthenticated.
		assertEquals(403, client.post("/ssh/join", List.of("Authorization", "Bearer " + client.token("sshteam-authorize")),
				"name", "app-3").statusCode());
		// The DPoP-bound token sent without its DPoP proof header is refused.
		assertEquals(401, client.post("/ssh/sign", List.of("Authorization", "DPoP " + client.signToken()),
				"username", "deploy").statusCode());
	}

	@Test
	void dashboardShowsTheJoinCommandsAndTheScriptsAreServed() throws Exception {
		var dashboard = admin.get("/app/ui/dashboard").body();
		assertTrue(dashboard.contains("curl -fsSL https://127.0.0.1/join.sh | bash -s -- 127.0.0.1"), dashboard);
		assertTrue(dashboard.contains("Join servers") && dashboard.contains("src=\"/ssh/mobile/qr\""), dashboard);
		// the servers' page is a licensed page, refused while unlicensed
		assertTrue(admin.get("/app/ui/search/sshServers").headers().firstValue("Location").orElse("")
				.endsWith("/app/ui/dashboard"));

		// The scripts are served even while the servers' page is refused: the shell one starts
		// with a bash shebang, the PowerShell one has CRLF line endings.
		var sh = admin.get("/join.sh");
		assertEquals(200, sh.statusCode());
		assertTrue(sh.body().startsWith("#!/bin/bash") && sh.body().contains("/ssh/join"));
		var ps1 = admin.get("/join.ps1").body();
		assertTrue(ps1.contains("\r\n") && ps1.contains("/ssh/join"));
	}
}
