/*
 * Runs the Duo sign-in step against a local DuoStandIn server; system properties set once for the
 * class point the Duo proxy, pinned certificates and the JVM trust store at it. Before each test a
 * new Duo client is registered and the Duo configuration is saved as admin. After each test the
 * login policy that test saved is deleted. One test walks a user who must use Duo through the
 * redirect, a forged answer and an approved answer. The other checks that, with admin API keys,
 * the optional Duo step is offered only to a user Duo lists.
 */
package com.elvevik.plugins.duo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Comparator;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.duo.DuoStandIn;

@ProgramTest
class DuoSignInTest {

	static final String HOST = "api-standin.duo.test";
	static final String PAGE = "/app/ui/duo-authentication";

	static DuoStandIn duo;

	@LocalServerPort
	int port;

	@Autowired
	PersonalObjectDatabase<DuoDevice> devices;

	Browser admin;
	String policy;

	/**
	 * Duo is reached through its stand-in, whose certificate the program trusts.
	 */
	@BeforeAll
	static void duoStarted() throws Exception {
		// Started on port 0 and named HOST, which the configuration below uses as its API
		// hostname.
		duo = DuoStandIn.start(0, HOST);
		System.setProperty("elvevik.duo.proxy", duo.getProxy());
		System.setProperty("elvevik.duo.caCerts", duo.getPin());
		System.setProperty("javax.net.ssl.trustStore", duo.getTrustStore().toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	@AfterAll
	static void duoStopped() {
		// Every property set in duoStarted is cleared, so later test classes start without them.
		for (var p : new String[] { "elvevik.duo.proxy", "elvevik.duo.caCerts", "javax.net.ssl.trustStore",
				"javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" }) {
			System.clearProperty(p);
		}
		duo.stop();
	}

	static String location(HttpResponse<String> res) {
		// Strips scheme and host so the assertions compare paths; a missing Location header gives
		// an empty string.
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	static User createUser(String username) {
		// Uses the user database with the lowest weight; the password is the username plus -pw,
		// which is what the tests sign in with.
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		return db.createUser(username, username, "", (username + "-pw").toCharArray(), false);
	}

	String save(String resourceKey, String json) throws Exception {
		var res = admin.postJson("/app/api/objects/" + resourceKey, json);
		assertEquals(200, res.statusCode(), res.body());
		// path() on a missing node yields an empty UUID rather than throwing; the status assert
		// above catches a failed save first.
		return new ObjectMapper().readTree(res.body()).path("resource").path("uuid").asText();
	}

	@BeforeEach
	void duoConfigured() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var client = duo.addClient();
		// Enrolment is on and the admin integration key is left empty; the second test saves admin
		// keys on top of this.
		save("duoConfiguration", "{\"integrationKey\":\"" + client + "\",\"secretKey\":\"" + duo.secret(client)
				+ "\",\"apiHostname\":\"" + HOST + "\",\"enrolmentEnabled\":true,\"adminIntegrationKey\":\"\"}");
	}

	@AfterEach
	void policyRemoved() throws Exception {
		// Runs even when a test fails; policy holds the UUID of the policy the test saved.
		admin.delete("/app/api/objects/userLoginPolicy/" + policy);
	}

	@Test
	void theStepSendsTheUserToDuoAndItsAnswerSignsInAndRecordsTheDeviceWhileAWrongStateIsRefused() throws Exception {
		var user = createUser("dora");
		policy = save("userLoginPolicy", "{\"name\":\"Duo\",\"requiredAuthenticators\":[{\"uuid\":\""
				+ DuoAuthenticationPage.AUTHENTICATOR_UUID + "\"}]}");
		var browser = new Browser(port);
		assertEquals(PAGE, location(browser.signIn("dora", "dora-pw")));
		var prompt = Jsoup.parse(browser.get(PAGE).body()).body().attr("data-redirect-url");
		assertTrue(prompt.startsWith("https://" + HOST + "/oauth/v1/authorize?"), prompt);
		// Posting the page keeps the user on it.
		assertEquals(PAGE, location(browser.post(PAGE)));

		// A 36-character state that belongs to no sign-in returns to the page with an error, and
		// the user stays signed out, so other pages redirect to login.
		assertEquals(PAGE, location(browser.get("/app/api/duo/response?state=" + "x".repeat(36) + "&duo_code=forged")));
		assertTrue(browser.get(PAGE).body().contains("The answer from Duo does not belong to this sign-in."));
		assertEquals("/app/ui/login", location(browser.get("/app/ui/about")));

		// DuoStandIn approves the authorize URL and returns the redirect back to the program's
		// response endpoint. Following it finishes sign-in and records one DuoDevice for the user.
		var back = URI.create(duo.approve(Jsoup.parse(browser.get(PAGE).body()).body().attr("data-redirect-url")));
		assertEquals("/app/api/duo/response", back.getPath());
		assertEquals("/app/ui/", location(browser.get(back.getPath() + "?" + back.getRawQuery())));
		assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">dora</span>"));
		assertEquals(1, devices.getPersonalObjectCount(DuoDevice.class, user));
	}

	@Test
	void withAdminCredentialsTheOptionalStepIsOfferedOnlyToUsersDuoKnows() throws Exception {
		createUser("ken");
		createUser("una");
		duo.addUser("ken", "active");
		var key = duo.addAdmin();
		save("duoConfiguration", "{\"adminIntegrationKey\":\"" + key + "\",\"adminSecretKey\":\"" + duo.adminSecret(key)
				+ "\",\"adminAPIHostname\":\"" + HOST + "\"}");
		// optionalRequired is 1, with Duo as the only optional authenticator.
		policy = save("userLoginPolicy", "{\"name\":\"Duo if known\",\"optionalRequired\":1,\"optionalAuthenticators\":[{\"uuid\":\""
				+ DuoAuthenticationPage.AUTHENTICATOR_UUID + "\"}]}");

		// The user added to Duo as active is sent to the Duo page; the user Duo does not list
		// signs straight in.
		assertEquals(PAGE, location(new Browser(port).signIn("ken", "ken-pw")));
		assertEquals("/app/ui/", location(new Browser(port).signIn("una", "una-pw")));
	}
}
