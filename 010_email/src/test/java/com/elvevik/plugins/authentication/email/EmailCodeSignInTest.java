/*
 * Drives the e-mail code sign-in end to end over HTTP. An administrator browser saves settings
 * through the objects API, and each user gets a fresh browser that follows the redirects. The
 * before-each step saves a message template whose text the code helper parses, and turns off cloud
 * sending so that mails reach the mail catcher. A test that makes a login policy keeps its uuid in
 * the shared field so the after-each step can delete it. The prompting setting is put back in a
 * finally block.
 */
package com.elvevik.plugins.authentication.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.licensing.instances.DeployedInstanceService;
import com.elvevik.plugins.messaging.MessagingConfiguration;
import com.elvevik.plugins.messaging.MessagingTest;
import com.elvevik.plugins.messaging.SMSCredits;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class EmailCodeSignInTest {

	/**
	 * Catches the mails sent over SMTP so the code helper can read them by recipient and index.
	 */
	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@LocalServerPort
	int port;

	Browser admin;
	/**
	 * Uuid of the login policy the current test saved, or null when it saved none.
	 */
	String policy;

	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	static User createUser(String username, String email) {
		// Uses the user database with the lowest weight, and fails when none is registered. The
		// password is the username with -pw appended, which is what the tests sign in with.
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		return db.createUser(username, username, email, (username + "-pw").toCharArray(), false);
	}

	String code(String address, int nth) throws Exception {
		// Takes the nth mail caught for the address, counting from 0, and pulls out the digits
		// after the phrase that the before-each template writes. A mail without that phrase fails
		// the test with its body as the message.
		var mail = smtp.to(address).get(nth);
		var m = Pattern.compile("Your code is (\\d+)").matcher(mail.getContent().toString());
		assertTrue(m.find(), mail.getContent().toString());
		return m.group(1);
	}

	String save(String resourceKey, String json) throws Exception {
		// Posts as the administrator and returns resource.uuid from the reply. A status other than
		// 200 fails the test with the response body.
		var res = admin.postJson("/app/api/objects/" + resourceKey, json);
		assertEquals(200, res.statusCode(), res.body());
		return new ObjectMapper().readTree(res.body()).path("resource").path("uuid").asText();
	}

	@BeforeEach
	void anAdministratorSetsUpTheEmailCode() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The template text holds the phrase the code helper's regex matches, so the two must stay
		// in step.
		save("messageTemplates", "{\"uuid\":\"" + EmailAuthenticationProvider.AUTHENTICATION_CODE_EMAIL
				+ "\",\"subject\":\"Sign-in code\",\"htmlText\":\"<p>Your code is ${code}</p>\"}");
		// Saved before every test, so a test that turns cloud sending on is undone for the next
		// one.
		save("emailAuthenticationConfiguration", "{\"useCloudService\":false}");
	}

	void requireTheEmailCode() throws Exception {
		// A policy with no roles, so it applies to every user signing in.
		policy = save("userLoginPolicy", "{\"name\":\"E-mail code\",\"requiredAuthenticators\":[{\"uuid\":\""
				+ EmailAuthenticationProvider.AUTHENTICATOR_UUID + "\"}]}");
	}

	@AfterEach
	void policyRemoved() throws Exception {
		if (policy != null) {
			admin.delete("/app/api/objects/userLoginPolicy/" + policy);
		}
	}

	@Test
	void passwordThenTheMailedCodeSignsInAndAWrongCodeIsRefused() throws Exception {
		requireTheEmailCode();
		createUser("gina", "gina@mail.test");
		var browser = new Browser(port);

		assertEquals("/app/ui/email-authentication", location(browser.signIn("gina", "gina-pw")));
		assertTrue(browser.get("/app/ui/email-authentication").body().contains("g**a@m**l.test"));
		var first = code("gina@mail.test", 0);

		// Appending a 9 keeps the code numeric but wrong. The refusal returns to the code page,
		// and the about page still redirects to login, so no session was started.
		assertEquals("/app/ui/email-authentication", location(browser.post("/app/ui/email-authentication", "code", first + "9")));
		assertEquals("/app/ui/login", location(browser.get("/app/ui/about")), "a wrong code does not sign in");
		assertTrue(browser.get("/app/ui/email-authentication").body().contains("That did not pass."));
		// After the page visit there are two mails: the first one, and a new one sent because the
		// wrong code used up the first.
		assertEquals(2, smtp.to("gina@mail.test").size(), "the wrong code is spent, so a new one is sent");

		// A resend mails a third code, so the valid one is read at index 2.
		assertEquals("/app/ui/email-authentication", location(browser.post("/app/ui/email-authentication", "resend", "true")));
		assertEquals("/app/ui/", location(browser.post("/app/ui/email-authentication", "code", code("gina@mail.test", 2))));
		assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">gina</span>"));
	}

	@Test
	void withCloudSendingTheCodeIsMailedThroughTheMessagingRelay() throws Exception {
		// Reads the messaging account uuid, or saves a random one on first use, and sets up that
		// account with the messaging test helper. The hosted configuration then points at this
		// same server with the key of the stored messaging configuration.
		var account = App.bean(PropertyService.class).getSystemStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
		MessagingTest.instance(account, 10, null);
		var key = App.bean(SingletonObjectDatabase.class).getObject(MessagingConfiguration.class);
		save("hostedSmsConfiguration", "{\"url\":\"http://127.0.0.1:" + port + "\",\"privateKey\":\""
				+ ((MessagingConfiguration) key).getPrivateKey() + "\"}");
		// Stays on only until the next before-each step saves it off again.
		save("emailAuthenticationConfiguration", "{\"useCloudService\":true}");
		requireTheEmailCode();
		createUser("relay-lena", "lena@relay.test");
		var browser = new Browser(port);

		assertEquals("/app/ui/email-authentication", location(browser.signIn("relay-lena", "relay-lena-pw")));
		browser.get("/app/ui/email-authentication");
		assertEquals("/app/ui/", location(browser.post("/app/ui/email-authentication", "code", code("lena@relay.test", 0))));
		// The mail still reaches the catcher, and one sending is counted against the account, so
		// the code went through the hosted service.
		assertEquals(1, App.bean(DeployedInstanceService.class).getObjectByUUID(account).getService(SMSCredits.class).getSent());
	}

	@Test
	void aPolicyOfARoleHoldsForTheUsersOfThatRoleOnly() throws Exception {
		// The policy is limited to a role that holds only one of the two users. It is stored in
		// the policy field directly so that it is still deleted after the test.
		var ruth = createUser("ruth", "ruth@mail.test");
		createUser("otto", "otto@mail.test");
		var role = save("roles", "{\"name\":\"Coders\",\"users\":[{\"uuid\":\"" + ruth.getUuid() + "\"}]}");
		policy = save("userLoginPolicy", "{\"name\":\"Coders\",\"roles\":[{\"uuid\":\"" + role
				+ "\"}],\"requiredAuthenticators\":[{\"uuid\":\"" + EmailAuthenticationProvider.AUTHENTICATOR_UUID + "\"}]}");

		assertEquals("/app/ui/email-authentication", location(new Browser(port).signIn("ruth", "ruth-pw")));
		assertEquals("/app/ui/", location(new Browser(port).signIn("otto", "otto-pw")));
	}

	@Test
	void userWithSeveralAddressesAndNoMainOneChoosesWhereTheCodeGoes() throws Exception {
		requireTheEmailCode();
		// With an empty main address and two others, the user must choose before any code is sent.
		createUser("hanna", "").setOtherEmail(List.of("hanna@home.test", "hanna@work.test"));
		var browser = new Browser(port);

		assertEquals("/app/ui/email-authentication", location(browser.signIn("hanna", "hanna-pw")));
		assertEquals("/app/ui/select-email", location(browser.get("/app/ui/email-authentication")));
		var choice = browser.get("/app/ui/select-email").body();
		assertTrue(choice.contains("h***a@w**k.test"), choice);
		assertFalse(choice.contains("hanna@work.test"), "the page shows masked addresses alone");

		// The choice is posted as the SHA-512 hex of the address, never as the address itself.
		assertEquals("/app/ui/email-authentication",
				location(browser.post("/app/ui/select-email", "emailAddress", DigestUtils.sha512Hex("hanna@work.test"))));
		browser.get("/app/ui/email-authentication");
		assertEquals("/app/ui/", location(browser.post("/app/ui/email-authentication", "code", code("hanna@work.test", 0))));
	}

	@Test
	void userWithAMainAndAnotherAddressMayChooseTheMainOne() throws Exception {
		requireTheEmailCode();
		createUser("hedda", "hedda@main.test").setOtherEmail(List.of("hedda@home.test"));
		var browser = new Browser(port);

		// Right after sign-in, the choice page is posted without visiting the code page first, and
		// the main address is accepted by its hash like the others.
		assertEquals("/app/ui/email-authentication", location(browser.signIn("hedda", "hedda-pw")));
		assertEquals("/app/ui/email-authentication",
				location(browser.post("/app/ui/select-email", "emailAddress", DigestUtils.sha512Hex("hedda@main.test"))));
		browser.get("/app/ui/email-authentication");
		assertEquals("/app/ui/", location(browser.post("/app/ui/email-authentication", "code", code("hedda@main.test", 0))));
	}

	@Test
	void signedInUserAddsAnAddressProvedByTheCodeSentToIt() throws Exception {
		var user = createUser("ivan", "ivan@mail.test");
		var browser = new Browser(port);
		browser.signIn("ivan", "ivan-pw");

		// A signed-in user starts the e-mail check by authenticator key with a return path. The
		// code page then sends the user on to the setup page, which shows no policy element.
		assertEquals("/app/ui/email-authentication", location(browser.post("/app/setup-email-authentication", "returnTo",
				"/app/ui/about", "authenticator", EmailAuthenticationProvider.EMAIL_AUTHENTICATION)));
		assertEquals("/app/ui/setup-email", location(browser.get("/app/ui/email-authentication")));
		assertFalse(browser.get("/app/ui/setup-email").body().contains("id=\"policy\""));
		// This differs from the main address only in case and is still refused, so the comparison
		// ignores case.
		browser.post("/app/ui/setup-email", "emailAddress", "IVAN@mail.test");
		assertTrue(browser.get("/app/ui/setup-email").body().contains("You already have that address."));

		assertEquals("/app/ui/email-authentication", location(browser.post("/app/ui/setup-email", "emailAddress", "ivan@work.test")));
		assertTrue(browser.get("/app/ui/email-authentication").body().contains("i**n@w**k.test"));
		// The valid code returns the user to the given path and adds the address to the other
		// addresses, while the main one stays as it was.
		assertEquals("/app/ui/about", location(browser.post("/app/ui/email-authentication", "code", code("ivan@work.test", 0))));
		assertEquals(List.of("ivan@work.test"), List.copyOf(user.getOtherEmail()));
		assertEquals("ivan@mail.test", user.getEmail());
	}

	@Test
	void userWithTooFewAddressesAddsOneBeforeTheSessionStartsWhereAsked() throws Exception {
		// The before-each step does not touch prompting, so the finally block turns it off again
		// for later tests.
		save("emailAuthenticationConfiguration", "{\"promptForEmails\":true,\"minimumEmailsRequired\":1}");
		try {
			var user = createUser("jens", "");
			var browser = new Browser(port);

			// A user with no address is sent straight from sign-in to the setup page.
			assertEquals("/app/ui/setup-email", location(browser.signIn("jens", "jens-pw")));
			assertTrue(browser.get("/app/ui/setup-email").body().contains("You need at least 1 e-mail addresses."));
			// setAsDefault makes the new address the main one, as the last check confirms.
			assertEquals("/app/ui/email-authentication", location(browser.post("/app/ui/setup-email", "emailAddress",
					"jens@mail.test", "setAsDefault", "true")));
			browser.get("/app/ui/email-authentication");
			assertEquals("/app/ui/", location(browser.post("/app/ui/email-authentication", "code", code("jens@mail.test", 0))));
			assertEquals("jens@mail.test", user.getEmail());
		} finally {
			save("emailAuthenticationConfiguration", "{\"promptForEmails\":false}");
		}
	}

	@Test
	void ofTheOptionalAuthenticatorsTheUserPassesThoseTheUserCanAsManyAsThePolicyAsks() throws Exception {
		// One of two optional authenticators must pass. This user has an e-mail address and no
		// telephone number, and sign-in goes to the e-mail code page.
		policy = save("userLoginPolicy", "{\"name\":\"One of two\",\"optionalRequired\":1,\"optionalAuthenticators\":["
				+ "{\"uuid\":\"7194cfd1-b556-4259-aeb3-ab55e69b5bae\"},{\"uuid\":\"" + EmailAuthenticationProvider.AUTHENTICATOR_UUID + "\"}]}");
		createUser("karin", "karin@mail.test");
		var browser = new Browser(port);

		assertEquals("/app/ui/email-authentication", location(browser.signIn("karin", "karin-pw")), "no number to call, so the e-mail code");
		browser.get("/app/ui/email-authentication");
		assertEquals("/app/ui/", location(browser.post("/app/ui/email-authentication", "code", code("karin@mail.test", 0))));
	}
}
