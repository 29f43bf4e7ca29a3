/*
 * Tests YubiKey sign-in against a Yubico validation service started for the class, whose URL is
 * passed to the program in a system property. Before each test an admin session saves a
 * yubikeyConfig with a client registered with that service and prompting on. After each test the
 * prompt is turned off again. The test registers a key on first sign-in, then requires it through
 * a login policy.
 */
package com.elvevik.plugins.yubikey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.user.UserDatabase;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Comparator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.yubico.YubicoValidationStandIn;

@ProgramTest
class YubikeySignInTest {

	static final String PAGE = "/app/ui/yubikey-authentication";

	static YubicoValidationStandIn yubico;

	@LocalServerPort
	int port;

	Browser admin;

	@BeforeAll
	static void validationServiceStarted() throws Exception {
		yubico = YubicoValidationStandIn.start(0);
		System.setProperty("elvevik.yubico.url", yubico.getUrl());
	}

	@AfterAll
	static void validationServiceStopped() {
		System.clearProperty("elvevik.yubico.url");
		yubico.stop();
	}

	static String location(HttpResponse<String> res) {
		// Strips scheme and host so locations compare as paths; a missing header gives an empty
		// string.
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	static void createUser(String username) {
		// Creates the user in the UserDatabase with the lowest weight; the password is the
		// username followed by -pw.
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		db.createUser(username, username, "", (username + "-pw").toCharArray(), false);
	}

	String save(String resourceKey, String json) throws Exception {
		var res = admin.postJson("/app/api/objects/" + resourceKey, json);
		assertEquals(200, res.statusCode(), res.body());
		// Returns the saved object's uuid, or an empty string when the reply has none.
		return new ObjectMapper().readTree(res.body()).path("resource").path("uuid").asText();
	}

	@BeforeEach
	void usersWithoutAKeyAreAskedToRegisterOne() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The secret key is the one the service issues for client id 7.
		save("yubikeyConfig", "{\"clientId\":7,\"secretKey\":\"" + yubico.addClient(7) + "\",\"promptToSetup\":true}");
	}

	@AfterEach
	void promptOff() throws Exception {
		save("yubikeyConfig", "{\"promptToSetup\":false}");
	}

	@Test
	void keyRegisteredByItsPasswordSignsInWithAFreshOneAndAReplayedOrForeignOneIsRefused() throws Exception {
		createUser("yves");
		var key = yubico.newKey();
		var browser = new Browser(port);
		// With prompting on and no key yet, the password alone leads to the YubiKey page. There
		// the first touch registers the key and completes sign-in.
		assertEquals(PAGE, location(browser.signIn("yves", "yves-pw")));
		var first = key.touch();
		assertEquals("/app/ui/", location(browser.post(PAGE, "value", first)));

		// This policy makes the YubiKey required, so a second session must present a one-time
		// password from the registered key.
		var policy = save("userLoginPolicy", "{\"name\":\"Yubikey\",\"requiredAuthenticators\":[{\"uuid\":\""
				+ YubikeyAuthenticationPage.AUTHENTICATOR_UUID + "\"}]}");
		try {
			var again = new Browser(port);
			assertEquals(PAGE, location(again.signIn("yves", "yves-pw")));
			// A reused password or one from a key not bound to this user leaves the session on the
			// page. Other pages redirect to login, and the page shows the failure message.
			assertEquals(PAGE, location(again.post(PAGE, "value", first)), "a replayed password");
			assertEquals(PAGE, location(again.post(PAGE, "value", yubico.newKey().touch())), "another user's key");
			assertEquals("/app/ui/login", location(again.get("/app/ui/about")));
			assertTrue(again.get(PAGE).body().contains("That did not pass."));
			assertEquals("/app/ui/", location(again.post(PAGE, "value", key.touch())));
			assertTrue(again.get("/app/ui/about").body().contains("<span id=\"username\">yves</span>"));
		} finally {
			// Deleted by uuid in finally so the requirement does not outlast the test.
			admin.delete("/app/api/objects/userLoginPolicy/" + policy);
		}
	}
}
