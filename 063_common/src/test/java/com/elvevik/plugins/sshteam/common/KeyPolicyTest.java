/*
 * Drives the key-rotation policy through the running server: an admin Browser posts policy and key
 * objects as JSON to the objects API, and the tests check status codes and returned fields. The
 * injected services are used directly where HTTP is not needed, to create users and keys and to
 * run the reminder task as the system. Before each test an admin signs in afresh. After each test
 * relaxThePolicy turns enforcement off and empties the required types, so one test's policy does
 * not refuse keys or send reminders in the next. The sign helper builds the signature that a key
 * agent sends with its policy request.
 */
package com.elvevik.plugins.sshteam.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.builtin.BuiltinUserDatabase;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.keys.AuthorizedKeyService;
import com.elvevik.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayWriter;

import java.time.OffsetDateTime;
import java.util.Base64;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * SSH key policies: new keys are checked and given an expiry under an enforced policy, users are
 * reminded of expiring keys and of key types they lack, and key agents fetch the policy with a
 * signed request.
 */
@ProgramTest
class KeyPolicyTest {

	/**
	 * Static, so JUnit registers it once for the class; the reminder test reads the captured mail
	 * by recipient through it.
	 */
	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	/**
	 * The port the test server is listening on; every Browser here is pointed at it.
	 */
	@LocalServerPort
	int port;

	@Autowired
	BuiltinUserDatabase users;

	@Autowired
	UserService userService;

	@Autowired
	AuthorizedKeyService keys;

	@Autowired
	SingletonObjectDatabase<KeyRotationPolicy> policies;

	@Autowired
	TenantService tenantService;

	@Autowired
	KeyRotationReminderTask reminders;

	Browser admin;

	@BeforeEach
	void signIn() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
	}

	@AfterEach
	void relaxThePolicy() throws Exception {
		// Runs after each test whether it passed or failed. It resets only enforcement and the
		// required types, so later tests start without an enforced policy.
		admin.postJson("/app/api/objects/keyRotation", "{\"enforcePolicy\":false,\"requiredTypes\":[]}");
	}

	/**
	 * Gives the public key as OpenSSH authorized-key text. That text is pasted straight into JSON
	 * bodies and is also the extra argument covered by the agent's signature.
	 */
	static String openssh(SshKeyPair pair) throws Exception {
		return SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey());
	}

	@Test
	void enforcedPolicyRefusesShortRsaKeysAndSetsTheExpiry() throws Exception {
		// Both refusals below depend on enforcement being on, with a 3072-bit RSA minimum and 30
		// days of validity.
		assertEquals(200, admin.postJson("/app/api/objects/keyRotation",
				"{\"enforcePolicy\":true,\"minimumRSA\":3072,\"validForDays\":30}").statusCode());

		// A 2048-bit key is below the 3072 minimum. Only "not 200" is asserted, so any error
		// status passes.
		var shortRsa = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.SSH2_RSA, 2048);
		assertNotEquals(200, admin.postJson("/app/api/objects/authorizedKeys",
				"{\"name\":\"old\",\"publicKey\":\"" + openssh(shortRsa) + "\"}").statusCode());
		// Key text that cannot be parsed as a key must be refused too, whatever its type prefix
		// says.
		assertNotEquals(200, admin.postJson("/app/api/objects/authorizedKeys",
				"{\"name\":\"broken\",\"publicKey\":\"ssh-ed25519 not-a-key\"}").statusCode());

		// Ed25519 is not bound by the RSA minimum, so this key is accepted, and the server gives
		// it an expiry under the policy.
		var saved = admin.postJson("/app/api/objects/authorizedKeys", "{\"name\":\"new\",\"publicKey\":\""
				+ openssh(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519)) + "\"}");
		assertEquals(200, saved.statusCode(), saved.body());
		var expires = new ObjectMapper().readTree(saved.body()).at("/resource/expires");
		// The two values are compared as instants, so the offset the server writes does not
		// matter. The expected value is Utils.today() moved on by validForDays, 30 days here.
		assertEquals(DateUtils.addDays(Utils.today(), 30).toInstant(), OffsetDateTime.parse(expires.asText()).toInstant());
	}

	@Test
	void policyOutsideItsFieldsRulesIsRefusedWithTheirMessages() throws Exception {
		// 900 lies outside 1 to 365, so the server answers 400 with that field's own message.
		var days = admin.postJson("/app/api/objects/keyRotation", "{\"validForDays\":900}");
		assertEquals(400, days.statusCode());
		assertTrue(days.body().contains("validForDays must be from 1 to 365"), days.body());
		// Hour 25 and minute 99 are out of range. Only the message is checked here, not the
		// status.
		var time = admin.postJson("/app/api/objects/keyRotation", "{\"reminderAt\":\"25:99\"}");
		assertTrue(time.body().contains("Give the time as hours and minutes, e.g. 9:00."), time.body());
		// The database is read directly, expecting validForDays still at 90 after both refused
		// posts.
		assertEquals(90, policies.getObject(KeyRotationPolicy.class).getValidForDays());
	}

	@Test
	void usersAreRemindedOfExpiringKeysAndMissingTypes() throws Exception {
		// Notifications go out at 0, 7 and 30 days before expiry, and an ED25519 key is required.
		// The first user's key, set below to expire in exactly 7 days, hits one of those days.
		assertEquals(200, admin.postJson("/app/api/objects/keyRotation",
				"{\"sentNotifications\":true,\"reminderDays\":\"0,7,30\",\"requiredTypes\":[\"ED25519\"]}").statusCode());
		// Two templates are saved under fixed UUIDs with distinct subjects, so the subject of each
		// captured mail shows which reminder was sent.
		admin.postJson("/app/api/objects/messageTemplates", "{\"uuid\":\"63908b69-6c1d-438c-8c81-253007f5dcf0\","
				+ "\"subject\":\"Your keys expire\",\"htmlText\":\"<p>Renew your keys</p>\"}");
		admin.postJson("/app/api/objects/messageTemplates", "{\"uuid\":\"0589e7ec-4a5a-4f2a-88c9-b6dddd4bd443\","
				+ "\"subject\":\"Key policy not met\",\"htmlText\":\"<p>Add the key types asked for</p>\"}");
		// The first user gets an Ed25519 key that expires in 7 days. The second user gets no key,
		// and so lacks the required type.
		var kim = users.createUser("kim-keys", "Kim", "kim@keys.test", "kim-password".toCharArray(), false);
		users.createUser("lee-keys", "Lee", "lee@keys.test", "lee-password".toCharArray(), false);
		var key = keys.importAuthorizedKey(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519).getPublicKey(),
				"laptop", kim);
		key.setExpires(DateUtils.addDays(Utils.today(), 7));
		keys.saveOrUpdate(key);

		// The task runs inside asSystem; the callable returns null because nothing is needed back.
		tenantService.asSystem(() -> {
			reminders.execute();
			return null;
		});

		// The first user has the required type, so only the expiry mail is expected. The second
		// lacks it and gets the policy mail.
		assertEquals("Your keys expire", smtp.to("kim@keys.test").get(0).getSubject());
		assertEquals("Key policy not met", smtp.to("lee@keys.test").get(0).getSubject());
	}

	@Test
	void keyAgentFetchesThePolicyWithASignedRequest() throws Exception {
		var agentKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		// The agent's public key is imported as one of admin's authorized keys, so the server has
		// a key to check the signature against.
		keys.importAuthorizedKey(agentKey.getPublicKey(), "agent", userService.getUser("admin"));
		var signing = openssh(agentKey);
		var agent = new Browser(port);
		// The signature covers the username, nonce 7 and the key text sent as authorizationKey,
		// matching the fields in this form.
		var policy = agent.post("/app/api/authorizedKeys/policy", "username", "admin", "authorizationKey", signing,
				"nonce", "7", "authorization", sign(agentKey, "admin", 7, signing));
		assertEquals(200, policy.statusCode());
		assertTrue(policy.body().contains("\"validForDays\""), policy.body());
		// The signature made for nonce 7 is reused with nonce 8. Because the nonce is inside the
		// signed data, the signature no longer matches and the request must fail.
		var forged = agent.post("/app/api/authorizedKeys/policy", "username", "admin", "authorizationKey", signing,
				"nonce", "8", "authorization", sign(agentKey, "admin", 7, signing));
		assertNotEquals(200, forged.statusCode());
	}

	/**
	 * Builds the signed data in SSH wire encoding: the username as a length-prefixed string, the
	 * nonce as an unsigned 64-bit value, then each extra argument as a string. It signs this with
	 * Apache MINA SSHD's Ed25519 signer, so only Ed25519 key pairs work here.
	 */
	static String sign(SshKeyPair pair, String username, long nonce, String... args) throws Exception {
		try (var data = new ByteArrayWriter()) {
			data.writeString(username);
			data.writeUINT64(nonce);
			for (var a : args) {
				data.writeString(a);
			}
			var signer = BuiltinSignatures.ed25519.create();
			// The MINA signer methods take a session context; null is passed because no SSH
			// session exists.
			signer.initSigner(null, pair.getPrivateKey().getJCEPrivateKey());
			signer.update(null, data.toByteArray());
			// Wraps the result as an SSH signature blob, with the algorithm name followed by the
			// raw signature bytes.
			var wire = new ByteArrayBuffer();
			wire.putString("ssh-ed25519");
			wire.putBytes(signer.sign(null));
			// getCompactData returns only the written bytes. The URL-safe Base64 alphabet avoids +
			// and / in the form field.
			return Base64.getUrlEncoder().encodeToString(wire.getCompactData());
		}
	}
}
