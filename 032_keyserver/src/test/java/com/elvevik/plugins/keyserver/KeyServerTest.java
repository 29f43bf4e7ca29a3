/*
 * Exercises the key server's HTTP endpoints against the running program on its random port. Before
 * each test the admin gets a freshly generated ed25519 key, and the tenant's domain key is read
 * from its configuration. GET requests carry that key in the X-Domain-Authorization header to
 * fetch a user's keys or to register and unregister an account. The deployment directives are
 * saved in the system configuration and then read back over HTTP. The agent endpoints take form
 * posts whose authorization field comes from sign, and the key service checks what each endpoint
 * stored.
 */
package com.elvevik.plugins.keyserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.keys.AuthorizedKeyService;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayWriter;

import java.util.Base64;

import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The key server as servers and agents use it: keys of a user or an account with the domain key,
 * deployment directives, and the signed key sync.
 */
@ProgramTest
class KeyServerTest {

	@LocalServerPort
	int port;

	@Autowired
	AuthorizedKeyService keys;

	@Autowired
	UserService users;

	@Autowired
	TenantService tenants;

	@Autowired
	SingletonObjectDatabase<KeyServerTenantConfiguration> tenantConfig;

	@Autowired
	SystemSingletonObjectDatabase<KeyServerConfiguration> systemConfig;

	SshKeyPair adminKey;
	String domainKey;

	/**
	 * Runs before every test with a new pair, so the admin may hold keys from earlier tests;
	 * assertions therefore look for this test's key with contains or anyMatch instead of counting
	 * keys.
	 */
	@BeforeEach
	void adminHoldsAKey() throws Exception {
		adminKey = SshKeyPairGenerator.generateKeyPair("ed25519");
		keys.importAuthorizedKey(adminKey.getPublicKey(), "workstation", users.getUser("admin"));
		// The domain key is only read here, not set, so every test relies on the tenant
		// configuration already holding one; the first test pins its length at 16 characters.
		domainKey = tenantConfig.getObject(KeyServerTenantConfiguration.class).getAuthenticationKey();
	}

	/**
	 * OpenSSH one-line text of the public key, the form in which the endpoints list keys and in
	 * which the agent requests name them.
	 */
	String openssh(SshKeyPair pair) throws Exception {
		return SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey());
	}

	@Test
	void serverGetsAUsersKeysWithTheDomainKeyOnly() throws Exception {
		var browser = new Browser(port);
		assertEquals(16, domainKey.length());
		var keysOfAdmin = browser.get("/authorizedKeys/admin", "X-Domain-Authorization", domainKey);
		assertEquals(200, keysOfAdmin.statusCode());
		// Each served line is the key's OpenSSH text followed by the name it was imported under.
		assertTrue(keysOfAdmin.body().contains(openssh(adminKey) + " workstation"));
		// An unknown user is not an HTTP error: the 200 body begins with an error comment line
		// instead of keys.
		assertTrue(browser.get("/authorizedKeys/nobody", "X-Domain-Authorization", domainKey).body()
				.startsWith("# Encountered error"));
		// A wrong header value and a missing header are both refused with 401 before any keys are
		// read.
		assertEquals(401, browser.get("/authorizedKeys/admin", "X-Domain-Authorization", "wrong").statusCode());
		assertEquals(401, browser.get("/authorizedKeys/admin").statusCode());
	}

	@Test
	void accountIsRegisteredServedAndUnregistered() throws Exception {
		var browser = new Browser(port);
		var path = "/assignedKeys/machine-1/deploy/web.example";
		// Before registration the path answers with a not-registered message; ?register=1
		// registers the account and returns its keys in the same response.
		assertTrue(browser.get(path, "X-Domain-Authorization", domainKey).body().contains("is not registered"));
		var registered = browser.get(path + "?register=1", "X-Domain-Authorization", domainKey).body();
		assertTrue(registered.contains(openssh(adminKey)), registered);
		assertTrue(browser.get(path, "X-Domain-Authorization", domainKey).body().contains(openssh(adminKey)));
		// ?unregister=1 reverses the registration, so the next plain request is back to the
		// not-registered answer.
		browser.get(path + "?unregister=1", "X-Domain-Authorization", domainKey);
		assertTrue(browser.get(path, "X-Domain-Authorization", domainKey).body().contains("is not registered"));
	}

	@Test
	void deploymentDirectivesAreServed() throws Exception {
		// The system configuration is shared by the whole program, so the saved directive stays
		// for any later test.
		var cfg = systemConfig.getObject(KeyServerConfiguration.class);
		cfg.setDirectives("PermitRootLogin no");
		systemConfig.saveObject(cfg);
		assertEquals("PermitRootLogin no", new Browser(port).get("/deployment-config").body());
	}

	/**
	 * Builds the value of the agent's authorization field. The signed bytes are the username, the
	 * nonce as an unsigned 64-bit value, then each argument as a length-prefixed string, in the
	 * order given; the server must rebuild exactly these bytes, so args must follow the request's
	 * fields in the same order. The signature is wrapped in SSH wire form, the algorithm name then
	 * the signature blob, and encoded as URL-safe Base64 with padding.
	 */
	static String sign(SshKeyPair pair, String username, long nonce, String... args) throws Exception {
		try (var data = new ByteArrayWriter()) {
			data.writeString(username);
			data.writeUINT64(nonce);
			for (var a : args) {
				data.writeString(a);
			}
			var signer = BuiltinSignatures.ed25519.create();
			// The session argument is null because no SSH session exists; only the JCE private key
			// of the pair is needed to sign.
			signer.initSigner(null, pair.getPrivateKey().getJCEPrivateKey());
			signer.update(null, data.toByteArray());
			var wire = new ByteArrayBuffer();
			wire.putString("ssh-ed25519");
			wire.putBytes(signer.sign(null));
			return Base64.getUrlEncoder().encodeToString(wire.getCompactData());
		}
	}

	@Test
	void agentSyncsKeysWithSignedRequests() throws Exception {
		var browser = new Browser(port);
		var signing = openssh(adminKey);
		var added = SshKeyPairGenerator.generateKeyPair("ed25519");
		var addedText = openssh(added);

		// For a list request only the signing key's text follows the username and nonce; each
		// listed line is the key's text, its name and a trailing ;0.
		var list = browser.post("/app/api/authorizedKeys/list", "username", "admin", "authorizationKey", signing,
				"nonce", "1", "authorization", sign(adminKey, "admin", 1, signing));
		assertEquals(200, list.statusCode());
		assertTrue(list.body().contains(signing + " workstation;0"));

		// Each request uses a new, larger nonce (1 to 4 here), so no signed request is reused.
		var add = browser.post("/app/api/authorizedKeys/add", "username", "admin", "name", "laptop", "publicKey", addedText,
				"authorizationKey", signing, "nonce", "2", "authorization", sign(adminKey, "admin", 2, "laptop", addedText));
		assertTrue(add.body().contains("\"success\":true"), add.body());
		assertTrue(keys.getAuthorizedKeys(users.getUser("admin")).stream().anyMatch(k -> k.getPublicKey().equals(addedText)));

		// Names the admin's key as authorizationKey but is signed by the added key, so the
		// signature does not match the named key and the server answers 401 without removing
		// anything.
		var forged = browser.post("/app/api/authorizedKeys/remove", "username", "admin", "name", "laptop", "publicKey", addedText,
				"authorizationKey", signing, "nonce", "3", "authorization", sign(added, "admin", 3, "laptop", addedText));
		assertEquals(401, forged.statusCode());

		var remove = browser.post("/app/api/authorizedKeys/remove", "username", "admin", "name", "laptop", "publicKey", addedText,
				"authorizationKey", signing, "nonce", "4", "authorization", sign(adminKey, "admin", 4, "laptop", addedText));
		assertTrue(remove.body().contains("\"success\":true"), remove.body());
		assertFalse(keys.getAuthorizedKeys(users.getUser("admin")).stream().anyMatch(k -> k.getPublicKey().equals(addedText)));
	}
}
