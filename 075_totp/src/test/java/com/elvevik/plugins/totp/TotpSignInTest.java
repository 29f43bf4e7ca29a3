/*
 * Signs users in through a login policy that requires the TOTP authenticator. Before each test,
 * admin creates that policy, and after each test it is deleted by its UUID. One test registers an
 * app from the secret on the registration page, signs in with a current code and has a code from
 * ten minutes earlier refused. The other test counts down the skips a user may take, then turns
 * skipping off and limits it. Redirect targets are compared as paths.
 */
package com.elvevik.plugins.totp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.user.UserDatabase;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.net.http.HttpResponse;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class TotpSignInTest {

	static final String PAGE = "/app/ui/google-authenticator";

	@LocalServerPort
	int port;

	Browser admin;
	String policy;

	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	static void createUser(String username) {
		// The user database with the lowest weight gets the user. The password is the username
		// followed by "-pw".
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		db.createUser(username, username, "", (username + "-pw").toCharArray(), false);
	}

	static String code(String secret, long millis) {
		// The code is padded to six digits, as the app shows it: 4821 becomes "004821".
		return String.format("%06d", new GoogleAuthenticator().getTotpPassword(secret, millis));
	}

	@BeforeEach
	void anAdministratorRequiresGoogleAuthenticator() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var res = admin.postJson("/app/api/objects/userLoginPolicy", "{\"name\":\"App code\",\"requiredAuthenticators\":[{\"uuid\":\""
				+ TotpAuthenticatorServiceImpl.GOOGLE_AUTHENTICATOR_UUID + "\"}]}");
		assertEquals(200, res.statusCode(), res.body());
		// The new policy's UUID is read from resource.uuid in the reply, so the policy can be
		// deleted after the test.
		policy = new ObjectMapper().readTree(res.body()).path("resource").path("uuid").asText();
	}

	@AfterEach
	void policyRemoved() throws Exception {
		admin.delete("/app/api/objects/userLoginPolicy/" + policy);
	}

	@Test
	void userRegistersAnAppThenSignsInWithACurrentCodeAndAStaleOneIsRefused() throws Exception {
		createUser("tina");
		var browser = new Browser(port);
		assertEquals(PAGE, location(browser.signIn("tina", "tina-pw")));
		// With no app registered yet, the code page sends the user on to registration.
		assertEquals("/app/ui/totp-registration/googleAuthenticator", location(browser.get(PAGE)));

		var form = browser.get("/app/ui/totp-registration/googleAuthenticator").body();
		// The secret is read from the form as letters and digits 2 to 7, the base32 alphabet, and
		// the same secret gives the codes below.
		var secret = Pattern.compile("id=\"totpSecretKey\">([A-Z2-7]+)<").matcher(form).results().findFirst().orElseThrow().group(1);
		assertTrue(form.contains("src=\"data:image/png;base64, "), "the QR code of the secret");
		assertTrue(form.contains("value=\"My Google Authenticator\""), "a device name is proposed");
		assertEquals(PAGE, location(browser.post("/app/ui/totp-registration/googleAuthenticator", "secretKey", secret,
				"deviceName", "Work phone")));
		assertTrue(browser.get(PAGE).body().contains("Enter the code that Work phone shows."));
		// A code for the current time completes the sign-in, and the user goes to /app/ui/.
		assertEquals("/app/ui/", location(browser.post(PAGE, "code", code(secret, System.currentTimeMillis()))));
		assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">tina</span>"));

		var again = new Browser(port);
		assertEquals(PAGE, location(again.signIn("tina", "tina-pw")));
		assertTrue(again.get(PAGE).body().contains("Work phone"), "the registered device is used");
		var stale = code(secret, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10));
		// A code ten minutes old is refused: the user is sent back to the code page and is still
		// not signed in.
		assertEquals(PAGE, location(again.post(PAGE, "code", stale)));
		assertEquals("/app/ui/login", location(again.get("/app/ui/about")), "a stale code does not sign in");
		assertEquals("/app/ui/", location(again.post(PAGE, "code", code(secret, System.currentTimeMillis()))));
	}

	@Test
	void registrationMayBeSkippedAsOftenAsTheSettingAllows() throws Exception {
		createUser("uma");
		var browser = new Browser(port);
		browser.signIn("uma", "uma-pw");
		assertEquals("/app/ui/totp-registration/googleAuthenticator", location(browser.get(PAGE)));
		// With the settings at that point, five skips are offered. Each skip is counted, so the
		// next sign-in offers four.
		assertTrue(browser.get("/app/ui/totp-registration/googleAuthenticator").body().contains("Skip for now (5 left)"));
		assertEquals("/app/ui/", location(browser.get("/app/api/totp/skip")));
		assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">uma</span>"));

		var again = new Browser(port);
		again.signIn("uma", "uma-pw");
		again.get(PAGE);
		assertTrue(again.get("/app/ui/totp-registration/googleAuthenticator").body().contains("Skip for now (4 left)"));
		var res = admin.postJson("/app/api/objects/totpConfiguration", "{\"allowSkip\":false}");
		assertEquals(200, res.statusCode(), res.body());
		// With skipping turned off, the form has no skipOption and a skip request leads back to
		// the code page.
		assertFalse(again.get("/app/ui/totp-registration/googleAuthenticator").body().contains("skipOption"));
		assertEquals(PAGE, location(again.get("/app/api/totp/skip")), "skipping is off");
		admin.postJson("/app/api/objects/totpConfiguration", "{\"allowSkip\":true,\"maximumSkips\":1}");
		// One skip has already been used, so a maximum of one leaves none.
		assertEquals(PAGE, location(again.get("/app/api/totp/skip")), "the one skip allowed is used");
		assertEquals("/app/ui/login", location(again.get("/app/ui/about")), "not signed in");
		// The settings are put back to five skips, the number the first check expects.
		admin.postJson("/app/api/objects/totpConfiguration", "{\"allowSkip\":true,\"maximumSkips\":5}");
	}
}
