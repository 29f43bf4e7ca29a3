/*
 * Exercises keys two ways: over HTTP as the signed-in admin against the objects API, and directly
 * through AuthorizedKeyService, with the SSH side's AuthorizedKeyDatabase showing which keys it
 * offers.
 */
package com.elvevik.plugins.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.sshd.AuthorizedKeyDatabase;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * A user's keys through the objects API: imported from OpenSSH text, listed with type, size and
 * fingerprint, deleted; text holding no key is refused, and an expired key is no longer offered
 * to the SSH server.
 */
@ProgramTest
class AuthorizedKeysTest {

	@LocalServerPort
	int port;

	@Autowired
	AuthorizedKeyService keys;

	@Autowired
	UserService users;

	@Autowired
	AuthorizedKeyDatabase database;

	@Test
	void keyIsImportedListedAndDeleted() throws Exception {
		var pair = SshKeyPairGenerator.generateKeyPair("rsa", 2048);
		var text = SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey());
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The posted text ends in the comment me@host and gives no name, so saveOrUpdate names the
		// key by its fingerprint.
		var saved = browser.postJson("/app/api/objects/authorizedKeys", "{\"publicKey\":\"" + text + " me@host\"}");
		assertEquals(200, saved.statusCode(), saved.body());
		var key = new ObjectMapper().readTree(saved.body()).get("resource");
		// Type, size and fingerprint come from parsing the key, not from the request.
		assertEquals("ssh-rsa", key.get("type").asText());
		assertEquals(2048, key.get("bits").asInt());
		assertEquals(pair.getPublicKey().getFingerprint(), key.get("name").asText());
		assertTrue(browser.get("/app/api/objects/authorizedKeys").body().contains(key.get("fingerprint").asText()));

		assertEquals(200, browser.delete("/app/api/objects/authorizedKeys/" + key.get("uuid").asText()).statusCode());
		assertFalse(browser.get("/app/api/objects/authorizedKeys").body().contains(key.get("fingerprint").asText()));

		// Text that does not parse as a key is refused with status 400.
		assertEquals(400, browser.postJson("/app/api/objects/authorizedKeys", "{\"publicKey\":\"not a key\"}").statusCode());
	}

	@Test
	void expiredKeyIsNotOfferedToTheServer() throws Exception {
		var admin = users.getUser("admin");
		var pair = SshKeyPairGenerator.generateKeyPair("ed25519");
		// importAuthorizedKey sets admin as the holder, so no current user is needed.
		var key = keys.importAuthorizedKey(pair.getPublicKey(), "old", admin);
		assertTrue(database.getAuthorizedKeys(admin).contains(pair.getPublicKey()));
		// One second in the past. Saving again reparses the key and keeps its holder, and the
		// database then drops it because expires is not after now.
		key.setExpires(new Date(System.currentTimeMillis() - 1000));
		keys.saveOrUpdate(key);
		assertFalse(database.getAuthorizedKeys(admin).contains(pair.getPublicKey()));
	}
}
