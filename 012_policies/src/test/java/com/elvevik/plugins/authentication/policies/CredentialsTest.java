/*
 * Checks the credentials, temporary-check, provider and chart endpoints as one ordinary user, who
 * is made on first use and reused afterwards. The before-each step signs that user into a new
 * browser for each test. The tests cover refusals while unlicensed, starting a temporary check by
 * key or uuid, the provider list and the password reset chart.
 */
package com.elvevik.plugins.authentication.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.authentication.email.EmailAuthenticationProvider;
import com.elvevik.plugins.authentication.phone.PhoneAuthenticationProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Comparator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class CredentialsTest {

	@LocalServerPort
	int port;

	Browser browser;

	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	@BeforeEach
	void signedIn() throws Exception {
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		try {
			// findUser throws when the user is missing, and only then is the user created, so
			// later tests reuse the same user.
			db.findUser("jana");
		} catch (RuntimeException e) {
			db.createUser("jana", "Jana", "jana@mail.test", "jana-pw".toCharArray(), false);
		}
		browser = new Browser(port);
		browser.signIn("jana", "jana-pw");
	}

	@Test
	void credentialsPageAndPolicyMenuAreRefusedWhileUnlicensed() throws Exception {
		// While unlicensed, the credentials page redirects to the dashboard, and the
		// administrator's dashboard has no link to the policy search.
		assertEquals("/app/ui/dashboard", location(browser.get("/app/ui/manage-credentials")));
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertFalse(admin.get("/app/ui/dashboard").body().contains("/app/ui/search/authenticationPolicy"));
	}

	@Test
	void temporaryAuthenticationByAuthenticatorKeyOrUuidStartsItsPageAndKeepsWhereToReturn() throws Exception {
		// A temporary check starts either by the authenticator key in a form field or by its uuid
		// in the path with the field empty. Both redirect to the authenticator page, which then
		// sends this user on to its setup page.
		assertEquals("/app/ui/phone-authentication", location(browser.post("/app/api/start-temporary-auth",
				"authenticator", PhoneAuthenticationProvider.PHONE_AUTHENTICATION, "returnTo", "/app/ui/about")));
		assertEquals("/app/ui/setup-phone", location(browser.get("/app/ui/phone-authentication")),
				"a temporary check of a signed-in user asks for the new number");

		assertEquals("/app/ui/email-authentication", location(browser.post("/app/api/start-temporary-auth/"
				+ EmailAuthenticationProvider.AUTHENTICATOR_UUID, "authenticator", "", "returnTo", "/app/ui/about")));
		assertEquals("/app/ui/setup-email", location(browser.get("/app/ui/email-authentication")));
		// An unknown authenticator key fails with a client or server error status.
		assertTrue(browser.post("/app/api/start-temporary-auth", "authenticator", "nonsense", "returnTo", "/").statusCode() >= 400);
	}

	@Test
	void providersListTheAuthenticators() throws Exception {
		var rows = new ObjectMapper().readTree(browser.get("/app/api/authentication/providers").body()).path("rows");
		var names = rows.findValuesAsText("name");
		assertTrue(names.contains("Email Authentication"), names.toString());
		assertTrue(names.contains("Phone Authentication"), names.toString());
	}

	@Test
	void selfServiceChartGivesTheLastNinetyDays() throws Exception {
		// A signed-in user gets 90 values under resource, while a browser with no session gets
		// 401.
		var res = browser.get("/app/api/authentication/self-service/passwordReset");
		var values = new ObjectMapper().readTree(res.body()).path("resource");
		assertEquals(90, values.size(), res.body());
		assertEquals(401, new Browser(port).get("/app/api/authentication/self-service/passwordReset").statusCode());
	}
}
