/*
 * Checks end to end that a login policy requiring the reCAPTCHA Enterprise authenticator stops a
 * password sign-in at a check page. There, a low-scored or unknown token is refused with a
 * message, and a high-scored token finishes the sign-in. The RecaptchaStandIn assessment service
 * runs once for the class, and its URL reaches the program through a system property that is set
 * first and cleared last. An admin browser saves the configuration and the policy. A second
 * browser signs in as a fresh user and posts tokens that the service issues.
 */
package com.elvevik.plugins.recaptcha;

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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.recaptcha.RecaptchaStandIn;

@ProgramTest
class RecaptchaSignInTest {

	static final String PAGE = "/app/ui/recaptcha-enterprise-authentication";

	static RecaptchaStandIn recaptcha;

	@LocalServerPort
	int port;

	@BeforeAll
	static void assessmentServiceStarted() throws Exception {
		// Port 0 lets the service take any free port; the test then reads the address from getUrl
		// instead of fixing one.
		recaptcha = RecaptchaStandIn.start(0);
		System.setProperty("elvevik.recaptcha.url", recaptcha.getUrl());
	}

	@AfterAll
	static void assessmentServiceStopped() {
		// Cleared before stopping, so later test classes in the same JVM are not pointed at an
		// address that no longer answers.
		System.clearProperty("elvevik.recaptcha.url");
		recaptcha.stop();
	}

	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	@Test
	void theLoginStepPassesOnTheAssessedScoreAndRefusesALowScoreOrAForgedToken() throws Exception {
		// Picks the registered user database with the smallest weight; orElseThrow fails the test
		// if there is none.
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		db.createUser("rita", "rita", "", "rita-pw".toCharArray(), false);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The API key comes from addProject on the same service, so the saved configuration names
		// a project that service knows.
		var res = admin.postJson("/app/api/objects/recaptchaEnterpriseConfiguration", "{\"projectId\":\"elvevik\",\"siteKey\":\"site-1\","
				+ "\"apiKey\":\"" + recaptcha.addProject("elvevik") + "\"}");
		assertEquals(200, res.statusCode(), res.body());
		res = admin.postJson("/app/api/objects/userLoginPolicy", "{\"name\":\"Person check\",\"requiredAuthenticators\":[{\"uuid\":\""
				+ RecaptchaEnterpriseAuthenticationProvider.AUTHENTICATOR_UUID + "\"}]}");
		// The policy's UUID is read from resource.uuid of the reply so that the finally block can
		// remove it.
		var policy = new ObjectMapper().readTree(res.body()).path("resource").path("uuid").asText();
		try {
			var browser = new Browser(port);
			// With the policy in force, password sign-in alone does not finish: it redirects to
			// the check page, which carries the configured site key.
			assertEquals(PAGE, location(browser.signIn("rita", "rita-pw")));
			assertTrue(browser.get(PAGE).body().contains("data-site-key=\"site-1\""));

			// A token scored 0.1 for the login action comes back to the same page with the
			// low-score message; a string the service never issued gets the failed-check message.
			assertEquals(PAGE, location(browser.post(PAGE, "g-recaptcha-response", recaptcha.issueToken("site-1", "login", 0.1))));
			assertTrue(browser.get(PAGE).body().contains("We could not tell that you are a person."));
			assertEquals(PAGE, location(browser.post(PAGE, "g-recaptcha-response", "forged")));
			assertTrue(browser.get(PAGE).body().contains("The check that you are a person did not pass."));
			// Until the check passes, the user is not signed in, so any other page redirects to
			// the login page.
			assertEquals("/app/ui/login", location(browser.get("/app/ui/about")));

			// A score of 0.9 passes and sends the user to the start page, after which pages show
			// them signed in.
			assertEquals("/app/ui/", location(browser.post(PAGE, "g-recaptcha-response", recaptcha.issueToken("site-1", "login", 0.9))));
			assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">rita</span>"));
		} finally {
			// Runs even when an assertion fails, so the required authenticator does not outlive
			// this test.
			admin.delete("/app/api/objects/userLoginPolicy/" + policy);
		}
	}
}
