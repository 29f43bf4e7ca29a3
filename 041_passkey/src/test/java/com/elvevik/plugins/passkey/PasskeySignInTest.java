/*
 * Drives passkey sign-in end to end through HTTP. An administrator adds a login policy that
 * requires the passkey authenticator, and a new user who signs in is sent first to register a
 * passkey. The SoftwareAuthenticator answers the registration and sign-in options that the pages
 * embed. A second session then posts an assertion signed by another key, checks that it is
 * refused, and then signs in with a genuine one. The finally block removes the policy so it does
 * not stay in force for other tests.
 */
package com.elvevik.plugins.passkey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.passkey.ui.PasskeyAuthenticationPage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Comparator;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class PasskeySignInTest {

	static final String PAGE = "/app/ui/passkey-authentication";
	static final String REGISTER = "/app/ui/passkey-registration";

	@LocalServerPort
	int port;

	/**
	 * The redirect target as a path, with any http scheme and host stripped so it compares to
	 * PAGE; empty when there is no Location header.
	 */
	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	/**
	 * The options JSON that the page carries in the data-options attribute of its passkey-data
	 * element, in the form the authenticator reads.
	 */
	static String options(HttpResponse<String> page) {
		return Jsoup.parse(page.body()).selectFirst("#passkey-data").attr("data-options");
	}

	@Test
	void userWithoutAPasskeyRegistersOneThenSignsInWithItAndABadAssertionIsRefused() throws Exception {
		// Of all UserDatabase beans, the one with the lowest weight is where paula is created.
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		db.createUser("paula", "paula", "", "paula-pw".toCharArray(), false);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var res = admin.postJson("/app/api/objects/userLoginPolicy", "{\"name\":\"Passkey\",\"requiredAuthenticators\":[{\"uuid\":\""
				+ PasskeyAuthenticationPage.AUTHENTICATOR_UUID + "\"}]}");
		// The policy's UUID, kept so the finally block can delete exactly this policy.
		var policy = new ObjectMapper().readTree(res.body()).path("resource").path("uuid").asText();
		try {
			var authenticator = new SoftwareAuthenticator("http://127.0.0.1:" + port);
			var browser = new Browser(port);
			assertEquals(PAGE, location(browser.signIn("paula", "paula-pw")));
			assertEquals(REGISTER, location(browser.get(PAGE)), "a user with no passkey is sent to register one");
			var created = authenticator.register(options(browser.get(REGISTER)));
			assertEquals(PAGE, location(browser.post(REGISTER, "registrationResponse", created, "deviceName", "Laptop")));
			// A null signer makes the authenticator sign with the key it registered.
			assertEquals("/app/ui/", location(browser.post(PAGE, "assertionResponse", authenticator.signIn(options(browser.get(PAGE)), null))));
			assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">paula</span>"));

			var again = new Browser(port);
			again.signIn("paula", "paula-pw");
			var generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			// Signed with a fresh key pair while the credential id stays the registered one.
			var forged = authenticator.signIn(options(again.get(PAGE)), generator.generateKeyPair());
			assertEquals(PAGE, location(again.post(PAGE, "assertionResponse", forged)));
			assertEquals("/app/ui/login", location(again.get("/app/ui/about")), "a bad assertion does not sign in");
			// The refused assertion left the session on the passkey page; a genuine assertion on
			// freshly fetched options still signs in.
			assertEquals("/app/ui/", location(again.post(PAGE, "assertionResponse", authenticator.signIn(options(again.get(PAGE)), null))));
		} finally {
			admin.delete("/app/api/objects/userLoginPolicy/" + policy);
		}
	}
}
