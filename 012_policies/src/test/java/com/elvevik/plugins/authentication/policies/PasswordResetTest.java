/*
 * Exercises the password reset policy against a running program. Before each test, the admin signs
 * in and stores two objects through the objects API: the sign-in code email template and an email
 * configuration with the cloud service off. MailCatcher is registered as a JUnit extension and
 * receives the mailed code, so a test can read it back. One test checks the built-in policy and
 * the login page link, one checks the unlicensed start route, and one enters the reset state
 * through ResetStateTestPage to walk the code step up to the refused password page.
 */
package com.elvevik.plugins.authentication.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.authentication.email.EmailAuthenticationProvider;
import com.elvevik.plugins.authentication.policies.reset.PasswordResetAuthenticationPolicy;
import com.elvevik.plugins.email.MailCatcher;

import java.net.http.HttpResponse;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class PasswordResetTest {

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@LocalServerPort
	int port;

	@Autowired
	AuthenticationPolicyService policyService;

	Browser admin;

	/**
	 * Strips the scheme and host from the Location header so paths compare whatever port the
	 * server got. A response with no Location yields an empty string, so a missing redirect fails
	 * the equality check instead of throwing.
	 */
	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	@BeforeEach
	void theSetupWizardMadeTheResetPolicy() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The template body carries ${code}, which the last test reads back with the pattern "Your
		// code is (\d+)", so the two must change together.
		admin.postJson("/app/api/objects/messageTemplates", "{\"uuid\":\"" + EmailAuthenticationProvider.AUTHENTICATION_CODE_EMAIL
				+ "\",\"subject\":\"Sign-in code\",\"htmlText\":\"<p>Your code is ${code}</p>\"}");
		// With the cloud service off, the code mail is sent where the smtp extension catches it,
		// which the last test needs.
		admin.postJson("/app/api/objects/emailAuthenticationConfiguration", "{\"useCloudService\":false}");
	}

	@Test
	void setupSectionMakesABuiltInPolicyRequiringTheEmailCodeThatTheLoginPageOffers() throws Exception {
		var policy = policyService.getDefaultPolicy(PasswordResetAuthenticationPolicy.class);
		assertEquals(EmailAuthenticationProvider.AUTHENTICATOR_UUID, policy.getRequiredAuthenticators().get(0).getUuid());
		assertTrue(policy.isSystem());

		var login = new Browser(port).get("/app/ui/login").body();
		assertTrue(login.contains("href=\"/start-password-reset\""), login);
		assertTrue(login.contains("Forgot your password?"));
		// Creating a second reset policy is refused with 403, so the built-in policy checked above
		// is the only one.
		assertEquals(403, admin.postJson("/app/api/objects/passwordResetPolicy", "{\"name\":\"Another\"}").statusCode(),
				"the built-in policy is the only one");
	}

	@Test
	void startIsRefusedWhileUnlicensed() throws Exception {
		var browser = new Browser(port);

		// Without a licence the start route redirects to the login page, which then shows the
		// not-licensed message and the ordinary password field, so no reset state exists.
		assertEquals("/app/ui/login", location(browser.get("/start-password-reset")));
		var login = browser.get("/app/ui/login").body();
		assertTrue(login.contains("The Password Reset feature is not licensed!"), login);
		assertTrue(login.contains("name=\"password\""), "no reset has begun");
	}

	@Test
	void behindTheLicenceTheMailedCodeProvesTheUserAndTheNewPasswordPageIsRefused() throws Exception {
		// Takes the UserDatabase bean with the lowest weight; orElseThrow fails the test if there
		// is none.
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		db.createUser("ines", "Ines", "ines@mail.test", "ines-old".toCharArray(), false);
		var browser = new Browser(port);
		// Enters the reset state through the test page, which skips the licence check of
		// /start-password-reset.
		browser.get("/app/ui/test-start-reset");

		var login = browser.get("/app/ui/login").body();
		assertFalse(login.contains("name=\"password\""), "the reset asks for the username alone");
		assertTrue(login.contains("Give your username"));
		assertEquals("/app/ui/email-authentication", location(browser.post("/app/ui/login", "username", "ines")));
		browser.get("/app/ui/email-authentication");
		// Reads the first mail caught for the address; group 1 is the digits of the code alone.
		var m = Pattern.compile("Your code is (\\d+)").matcher(smtp.to("ines@mail.test").get(0).getContent().toString());
		assertTrue(m.find());

		// Even after the code is accepted and the browser is sent to /app/ui/reset-password, both
		// GET and POST of that page answer 403. A fresh browser still signs in with the old
		// password and lands on /app/ui/.
		assertEquals("/app/ui/reset-password", location(browser.post("/app/ui/email-authentication", "code", m.group(1))));
		assertEquals(403, browser.get("/app/ui/reset-password").statusCode());
		assertEquals(403, browser.post("/app/ui/reset-password", "password", "ines-new", "confirmPassword", "ines-new").statusCode());
		assertEquals("/app/ui/", location(new Browser(port).signIn("ines", "ines-old")), "the password stays");
	}
}
