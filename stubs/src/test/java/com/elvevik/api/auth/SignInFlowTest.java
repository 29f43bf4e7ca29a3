package com.elvevik.api.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.events.EventService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.VerifyPasswordEvent;

import java.net.http.HttpResponse;
import java.util.Comparator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class SignInFlowTest {

	@LocalServerPort
	int port;

	@Autowired
	EventService eventService;

	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	static User createUser(String username, String password) {
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		return db.createUser(username, username, "", password.toCharArray(), false);
	}

	boolean signedInAs(Browser browser, String username) throws Exception {
		return browser.get("/app/ui/about").body().contains("<span id=\"username\">" + username + "</span>");
	}

	@Test
	void postAuthenticatorPageRunsBeforeTheSessionStarts() throws Exception {
		createUser("carol", "carol-pw");
		NoticePage.REQUIRED.add("carol");
		var browser = new Browser(port);

		assertEquals("/app/ui/test-notice", location(browser.signIn("carol", "carol-pw")));
		assertEquals("/app/ui/login", location(browser.get("/app/ui/about")));
		assertEquals("/app/ui/test-notice", location(browser.get("/app/ui/login")));
		assertEquals(200, browser.get("/app/ui/test-notice").statusCode());

		assertEquals("/app/ui/", location(browser.post("/app/ui/test-notice")));
		assertTrue(signedInAs(browser, "carol"));
	}

	@Test
	void changeOfPasswordQueuedDuringSignInRunsNextAndReplacesTheOldPassword() throws Exception {
		createUser("erin", "erin-old");
		NoticePage.REQUIRED.add("erin");
		var browser = new Browser(port);
		browser.signIn("erin", "erin-old");

		assertEquals("/app/ui/change-password", location(browser.post("/app/ui/test-notice", "changePassword", "yes")));
		assertEquals("/app/ui/login", location(browser.get("/app/ui/about")));
		var form = browser.get("/app/ui/change-password").body();
		assertFalse(form.contains("currentPassword"));
		assertTrue(browser.post("/app/ui/change-password", "password", "erin-new", "confirmPassword", "other").body()
				.contains("The new passwords do not match."));

		assertEquals("/app/ui/", location(browser.post("/app/ui/change-password", "password", "erin-new", "confirmPassword", "erin-new")));
		assertTrue(signedInAs(browser, "erin"));
		NoticePage.REQUIRED.remove("erin");
		assertTrue(new Browser(port).signIn("erin", "erin-old").body().contains("Bad username or password."));
		assertEquals("/app/ui/", location(new Browser(port).signIn("erin", "erin-new")));
	}

	@Test
	void signedInUserChangesPasswordGivingTheCurrentOne() throws Exception {
		assertEquals("/app/ui/login", location(new Browser(port).get("/app/ui/change-password")));
		createUser("frank", "frank-old");
		var browser = new Browser(port);
		browser.signIn("frank", "frank-old");

		assertTrue(browser.post("/app/ui/change-password", "currentPassword", "wrong", "password", "frank-new",
				"confirmPassword", "frank-new").body().contains("Your current password is not correct."));
		var done = browser.post("/app/ui/change-password", "currentPassword", "frank-old", "password", "frank-new",
				"confirmPassword", "frank-new").body();
		assertTrue(done.contains("<div id=\"changePasswordDone\" class=\"alert alert-success\">"));

		assertTrue(new Browser(port).signIn("frank", "frank-old").body().contains("Bad username or password."));
		assertTrue(signedInAs(signedIn("frank", "frank-new"), "frank"));
	}

	@Test
	void listenerOfPasswordVerificationRefusesTheSignInWithItsMessage() throws Exception {
		createUser("dave", "dave-pw");
		eventService.on(VerifyPasswordEvent.RESOURCE_KEY, e -> {
			if ("dave".equals(((VerifyPasswordEvent) e).getUser().getUsername())) {
				throw new IllegalStateException("Dave may not sign in today.");
			}
		});
		var browser = new Browser(port);

		var res = browser.signIn("dave", "dave-pw");
		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("Dave may not sign in today."));
		assertEquals("/app/ui/login", location(browser.get("/app/ui/about")));
	}

	Browser signedIn(String username, String password) throws Exception {
		var browser = new Browser(port);
		browser.signIn(username, password);
		return browser;
	}
}
