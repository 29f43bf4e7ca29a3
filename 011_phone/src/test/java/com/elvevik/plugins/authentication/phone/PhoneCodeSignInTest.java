/*
 * Drives the spoken-code sign-in over HTTP against a caught Twilio client. Each test saves an
 * enabled SMS provider with two sending numbers from different countries, then signs users in
 * through fresh browsers. It reads back from the catcher the calls placed and the code spoken to a
 * number. The after-each step deletes any policy the test made and saves the provider disabled
 * again.
 */
package com.elvevik.plugins.authentication.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.twilio.TwilioCatcher;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class PhoneCodeSignInTest {

	/**
	 * Records the calls placed and gives the latest code spoken to a number.
	 */
	@RegisterExtension
	static TwilioCatcher twilio = new TwilioCatcher();

	@LocalServerPort
	int port;

	Browser admin;
	String policy;

	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	String save(String resourceKey, String json) throws Exception {
		var res = admin.postJson("/app/api/objects/" + resourceKey, json);
		assertEquals(200, res.statusCode(), res.body());
		return new ObjectMapper().readTree(res.body()).path("resource").path("uuid").asText();
	}

	@BeforeEach
	void anAdministratorSetsUpTwilio() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The two countries let the tests check that the calling number matches the callee's
		// country code, with the first in the list as the fallback.
		save("smsProvider", "{\"enabled\":true,\"accountSid\":\"ACtest\",\"authToken\":\"secret\","
				+ "\"phoneNumbers\":[\"+14155550100\",\"+442071838700\"]}");
	}

	void requireThePhoneCode() throws Exception {
		policy = save("userLoginPolicy", "{\"name\":\"Phone code\",\"requiredAuthenticators\":[{\"uuid\":\""
				+ PhoneAuthenticationProvider.AUTHENTICATOR_UUID + "\"}]}");
	}

	@AfterEach
	void policyRemoved() throws Exception {
		if (policy != null) {
			admin.delete("/app/api/objects/userLoginPolicy/" + policy);
		}
		admin.postJson("/app/api/objects/smsProvider", "{\"enabled\":false}");
	}

	@Test
	void passwordThenTheCodeSpokenInACallSignsInAndAWrongCodeIsRefused() throws Exception {
		requireThePhoneCode();
		// Uses the user database with the lowest weight; the user has no e-mail address, only a
		// mobile number.
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		db.createUser("hugo", "Hugo", "", "hugo-pw".toCharArray(), false).setMobilePhone("+442071838750");
		var browser = new Browser(port);

		assertEquals("/app/ui/phone-authentication", location(browser.signIn("hugo", "hugo-pw")));
		// The masking keeps the first two and last three digits, so +442071838750 shows as
		// 44*******750.
		assertTrue(browser.get("/app/ui/phone-authentication").body().contains("44*******750"));
		var call = twilio.standIn().getCalls().get(twilio.standIn().getCalls().size() - 1);
		assertEquals("+442071838750", call.to());
		// The +44 sending number is chosen over the first one in the list because it shares the
		// callee's country code.
		assertEquals("+442071838700", call.from(), "called from the number of the same country");
		var first = twilio.spokenCode("+442071838750");

		// Prefixing a 0 makes the code wrong. Visiting the page afterwards places a new call,
		// whose code is read as the second one.
		assertEquals("/app/ui/phone-authentication", location(browser.post("/app/ui/phone-authentication", "code", "0" + first)));
		assertEquals("/app/ui/login", location(browser.get("/app/ui/about")), "a wrong code does not sign in");
		browser.get("/app/ui/phone-authentication");
		var second = twilio.spokenCode("+442071838750");

		// Swapping startAuthentication for repeatAuthentication in the first call's URL and
		// posting it as a path speaks the first code digit by digit. For example, 123 is read as
		// 1. 2. 3.
		var repeat = browser.post(call.url().replace("startAuthentication", "repeatAuthentication").replaceAll("^http://[^/]+", ""));
		assertTrue(repeat.body().contains("Your authentication code is " + String.join(". ", first.split("")) + "."),
				"pressing a key repeats the call's message");

		// The code from the newer call signs the user in.
		assertEquals("/app/ui/", location(browser.post("/app/ui/phone-authentication", "code", second)));
		assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">hugo</span>"));
	}

	@Test
	void signedInUserAddsANumberProvedByTheCodeSpokenToIt() throws Exception {
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		var user = db.createUser("kai", "Kai", "", "kai-pw".toCharArray(), false);
		var browser = new Browser(port);
		browser.signIn("kai", "kai-pw");

		assertEquals("/app/ui/phone-authentication", location(browser.post("/app/setup-phone-authentication", "returnTo",
				"/app/ui/about", "authenticator", PhoneAuthenticationProvider.PHONE_AUTHENTICATION)));
		assertEquals("/app/ui/setup-phone", location(browser.get("/app/ui/phone-authentication")));
		// The setup form carries the validation action, which both posts below send back.
		assertTrue(browser.get("/app/ui/setup-phone").body().contains("name=\"validationAction\" id=\"validationAction\" value=\"phoneAuthentication\""));
		browser.post("/app/ui/setup-phone", "telephoneNumber", "+49 151 1234", "validationAction", "phoneAuthentication");
		// The short number is refused. The full one is accepted and stored without spaces, as the
		// last check shows.
		assertTrue(browser.get("/app/ui/setup-phone").body().contains("Invalid number"), "libphonenumber refuses it");

		assertEquals("/app/ui/phone-authentication", location(browser.post("/app/ui/setup-phone", "telephoneNumber",
				"+49 151 12345678", "validationAction", "phoneAuthentication")));
		browser.get("/app/ui/phone-authentication");
		// No sending number shares the +49 country code, so the call comes from the first number
		// in the list.
		assertEquals("+14155550100", twilio.standIn().getCalls().get(twilio.standIn().getCalls().size() - 1).from(),
				"no number of that country, so the first");
		// The code returns the user to the given path and adds the number to the other telephones.
		assertEquals("/app/ui/about", location(browser.post("/app/ui/phone-authentication", "code", twilio.spokenCode("+4915112345678"))));
		assertEquals("[+4915112345678]", user.getOtherTelephone().toString());
	}

	@Test
	void userWithSeveralNumbersAndNoMobileChoosesTheOneToCall() throws Exception {
		requireThePhoneCode();
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		// With no mobile and two other numbers, the code page redirects to a choice page. There
		// +4915112345679 shows as 49********679.
		db.createUser("lena", "Lena", "", "lena-pw".toCharArray(), false).setOtherTelephone(List.of("+442071838751", "+4915112345679"));
		var browser = new Browser(port);

		assertEquals("/app/ui/phone-authentication", location(browser.signIn("lena", "lena-pw")));
		assertEquals("/app/ui/select-phone", location(browser.get("/app/ui/phone-authentication")));
		assertTrue(browser.get("/app/ui/select-phone").body().contains("49********679"));
		// The choice is posted as the SHA-512 hex of the number.
		assertEquals("/app/ui/phone-authentication",
				location(browser.post("/app/ui/select-phone", "telephoneNumber", DigestUtils.sha512Hex("+4915112345679"))));
		browser.get("/app/ui/phone-authentication");
		assertEquals("/app/ui/", location(browser.post("/app/ui/phone-authentication", "code", twilio.spokenCode("+4915112345679"))));
	}

	@Test
	void choosingAnotherNumberCallsItWithANewCode() throws Exception {
		requireThePhoneCode();
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		var user = db.createUser("mia", "Mia", "", "mia-pw".toCharArray(), false);
		user.setMobilePhone("+442071838752");
		user.setOtherTelephone(List.of("+4915112345680"));
		var browser = new Browser(port);
		browser.signIn("mia", "mia-pw");
		browser.get("/app/ui/phone-authentication");

		// Choosing the other number after the first page visit calls that number with a new code,
		// and the page shows it masked.
		browser.post("/app/ui/select-phone", "telephoneNumber", DigestUtils.sha512Hex("+4915112345680"));
		assertTrue(browser.get("/app/ui/phone-authentication").body().contains("49********680"));
		assertEquals("/app/ui/", location(browser.post("/app/ui/phone-authentication", "code", twilio.spokenCode("+4915112345680"))));

		// A second sign-in in a new browser shows that the mobile number can also be chosen by its
		// hash.
		var back = new Browser(port);
		back.signIn("mia", "mia-pw");
		back.get("/app/ui/phone-authentication");
		assertEquals("/app/ui/phone-authentication",
				location(back.post("/app/ui/select-phone", "telephoneNumber", DigestUtils.sha512Hex("+442071838752"))), "the mobile may be chosen too");
	}
}
