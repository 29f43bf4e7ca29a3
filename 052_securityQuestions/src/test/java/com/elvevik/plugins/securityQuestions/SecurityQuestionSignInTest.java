/*
 * Drives security-question sign-in over HTTP against the running program. Before each test an
 * administrator posts a pool of three questions, of which two must be answered and two set up,
 * plus a login policy that requires the security-question authenticator. After each test the
 * policy is deleted and the pool is replaced by an empty one. The main test takes a new user from
 * the first sign-in to the set-up form, checks the stored answers differ from the plain text, then
 * signs in again in a fresh Browser, first with wrong answers and then with right ones. The other
 * test posts pools that break the rules and expects them to be refused.
 */
package com.elvevik.plugins.securityQuestions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.securityQuestions.config.SecurityQuestionConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class SecurityQuestionSignInTest {

	static final String ASK = "/app/ui/security-question-authentication";
	static final String SETUP = "/app/ui/security-question-setup";
	static final Map<String, String> ANSWERS = Map.of("First pet?", "Rex", "Birth town?", "Bergen", "Favourite colour?", "Green");

	@LocalServerPort
	int port;

	@Autowired
	SecurityQuestionService securityQuestionService;

	@Autowired
	SingletonObjectDatabase<SecurityQuestionConfiguration> pool;

	Browser admin;
	String policy;

	/**
	 * Strips the scheme, host and port from the Location header so it can be compared with app
	 * paths: a header made of the scheme, host and port followed by /app/ui/ becomes /app/ui/.
	 * When there is no redirect the result is an empty string.
	 */
	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	static User createUser(String username) {
		// Takes the user database with the lowest weight and throws if there is none. The password
		// is the username plus "-pw", which the sign-ins below rely on.
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		return db.createUser(username, username, "", (username + "-pw").toCharArray(), false);
	}

	/**
	 * The form's fields: each question offered with its answer, wrong ones where asked.
	 */
	static String[] answers(String page, boolean right) {
		var fields = new ArrayList<String>();
		// For each option offered, the value is sent as the question and the label is looked up in
		// ANSWERS, giving four strings per question. When right is true, every label must be a key
		// of ANSWERS, because List.of refuses a null.
		var m = Pattern.compile("<option value=\"([^\"]+)\">([^<]+)</option>").matcher(page);
		while (m.find()) {
			fields.addAll(List.of("questions", m.group(1), "answers", right ? ANSWERS.get(m.group(2)) : "Nope"));
		}
		return fields.toArray(String[]::new);
	}

	@BeforeEach
	void anAdministratorSetsUpTheQuestionsAndRequiresThem() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var res = admin.postJson("/app/api/objects/securityQuestionConfiguration",
				"{\"questions\":[\"First pet?\",\"Birth town?\",\"Favourite colour?\"],\"minimumToAnswer\":2,\"totalToSetup\":2}");
		assertEquals(200, res.statusCode(), res.body());
		res = admin.postJson("/app/api/objects/userLoginPolicy", "{\"name\":\"Questions\",\"requiredAuthenticators\":[{\"uuid\":\""
				+ SecurityQuestionAuthenticationProvider.AUTHENTICATOR_UUID + "\"}]}");
		assertEquals(200, res.statusCode(), res.body());
		// The new policy's uuid is read from resource.uuid in the reply and kept so that
		// @AfterEach can delete it.
		policy = new ObjectMapper().readTree(res.body()).path("resource").path("uuid").asText();
	}

	/**
	 * Without the policy and the question pool (while a pool is set, every user is asked to set
	 * answers at sign-in).
	 */
	@AfterEach
	void policyAndPoolRemoved() throws Exception {
		admin.delete("/app/api/objects/userLoginPolicy/" + policy);
		// Saving a blank configuration replaces the three-question pool, so later tests start with
		// no pool.
		pool.saveObject(new SecurityQuestionConfiguration());
	}

	@Test
	void userSetsAnswersThenSignsInAnsweringTheQuestionsAndWrongAnswersAreRefused() throws Exception {
		var user = createUser("quinn");
		var browser = new Browser(port);
		// The policy sends the user to the question page, and that page sends a user who has no
		// answers yet on to set-up.
		assertEquals(ASK, location(browser.signIn("quinn", "quinn-pw")));
		assertEquals(SETUP, location(browser.get(ASK)));
		var setup = browser.get(SETUP).body();
		assertTrue(setup.contains("data-required-answers=\"2\""));
		var fields = answers(setup, true);
		// With three questions offered the form has 12 strings; copying the first 8 keeps two
		// question-and-answer pairs, which matches the two answers required.
		assertEquals("/app/ui/", location(browser.post(SETUP, Arrays.copyOf(fields, 8))));
		var stored = securityQuestionService.userSecurityQuestions(user);
		assertEquals(2, stored.size());
		stored.forEach(q -> assertNotEquals(ANSWERS.get(q.getQuestion()), q.getAnswer(), "answers are stored hashed"));

		var again = new Browser(port);
		assertEquals(ASK, location(again.signIn("quinn", "quinn-pw")));
		// Wrong answers lead back to the question page. The about page then redirects to login,
		// showing the user is not signed in, and the question page shows the failure text.
		assertEquals(ASK, location(again.post(ASK, answers(again.get(ASK).body(), false))));
		assertEquals("/app/ui/login", location(again.get("/app/ui/about")), "wrong answers do not sign in");
		assertTrue(again.get(ASK).body().contains("That did not pass."));
		assertEquals("/app/ui/", location(again.post(ASK, answers(again.get(ASK).body(), true))));
		assertTrue(again.get("/app/ui/about").body().contains("<span id=\"username\">quinn</span>"));
	}

	@Test
	void aQuestionPoolThatBreaksTheRulesIsRefused() throws Exception {
		// Two questions cannot support three to set up, so the pool is refused with 400.
		var res = admin.postJson("/app/api/objects/securityQuestionConfiguration",
				"{\"questions\":[\"First pet?\",\"Birth town?\"],\"minimumToAnswer\":2,\"totalToSetup\":3}");
		assertEquals(400, res.statusCode());
		assertTrue(res.body().contains("Users cannot answer more questions than there are."), res.body());
		res = admin.postJson("/app/api/objects/securityQuestionConfiguration",
				"{\"questions\":[\"First pet?\",\" first pet?\"],\"minimumToAnswer\":1,\"totalToSetup\":2}");
		assertTrue(res.body().contains("A question is given twice."), res.body());
	}
}
