/*
 * Starts a PasswordRangeStandIn server that knows the password "breached-password" before each
 * test, and points the elvevik.breach.rangeUrl system property at its URL. After each test it
 * stops the server and restores or clears the earlier property. The tests check that, with the
 * feature off, neither sign-in nor the check API sends any request to that server, and that the
 * check page is not served.
 */
package com.elvevik.plugins.breach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.user.UserDatabase;

import java.util.Comparator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.breach.PasswordRangeStandIn;

/**
 * The checks behind the licensed feature "Password Breach Checking", tried as the program runs
 * without a licence under a product that needs one: the feature is off, so a password the range
 * API stand-in knows as breached is not checked at all.
 */
@ProgramTest
class PasswordBreachCheckingTest {

	static final String RANGE_URL = "elvevik.breach.rangeUrl";

	@LocalServerPort
	int port;

	@Autowired
	FeatureEnablementService features;

	PasswordRangeStandIn rangeApi;
	String previousUrl;

	@BeforeEach
	void startRangeApi() throws Exception {
		rangeApi = PasswordRangeStandIn.start(0, "breached-password");
		// System.setProperty returns the earlier value, or null if there was none, which
		// stopRangeApi uses.
		previousUrl = System.setProperty(RANGE_URL, rangeApi.getUrl());
	}

	@AfterEach
	void stopRangeApi() {
		rangeApi.stop();
		// Cleared instead of set back, because System.setProperty throws on a null value.
		if (previousUrl == null) {
			System.clearProperty(RANGE_URL);
		} else {
			System.setProperty(RANGE_URL, previousUrl);
		}
	}

	@Test
	void unlicensedSignInWithABreachedPasswordGoesOnUnchecked() throws Exception {
		assertFalse(features.isEnabled(HaveIBeenPwnedService.FEATURE));
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		// The password is the one the server lists as breached; sign-in still lands on /app/ui/
		// and the about page shows grace signed in.
		db.createUser("grace", "Grace", "", "breached-password".toCharArray(), false);

		var browser = new Browser(port);
		var res = browser.signIn("grace", "breached-password");
		assertEquals("/app/ui/", res.headers().firstValue("Location").orElseThrow().replaceAll("^http://[^/]+", ""));
		assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">grace</span>"));
		// A count of zero shows that the range API was never asked.
		assertEquals(0, rangeApi.getRequests());
	}

	@Test
	void unlicensedCheckCallFailsWithoutAskingTheRangeApi() throws Exception {
		// Asked by a visitor who is not signed in. The answer is 200 with success false in the
		// body, and the range API is still not asked.
		var res = new Browser(port).get("/app/api/passwordBreach/check");
		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("\"success\":false"));
		assertEquals(0, rangeApi.getRequests());
	}

	@Test
	void checkPageIsNotShownOutsideASignIn() throws Exception {
		// Outside a sign-in the check page answers 404.
		assertEquals(404, new Browser(port).get("/app/ui/password-breach-check").statusCode());
	}
}
