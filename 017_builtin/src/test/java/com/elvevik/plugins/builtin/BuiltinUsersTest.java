/*
 * Runs against the started server on its local port, driving the sign-in pages through Browser and
 * calling the user database bean directly. Checks that the admin signs in and out, and that wrong
 * or empty input gets its message. Checks that a created user's password is case-sensitive while
 * the username is not, and that deleting the user ends sign-in. Checks that a user posted with a
 * password through the objects API can sign in.
 */
package com.elvevik.plugins.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class BuiltinUsersTest {

	@LocalServerPort
	int port;

	@Autowired
	BuiltinUserDatabase database;

	@Test
	void adminSignsInWithConfiguredPasswordAndSignsOut() throws Exception {
		var browser = new Browser(port);
		var res = browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// A successful sign-in answers with a 302 redirect, while a refused one shows the login
		// page again with 200.
		assertEquals(302, res.statusCode());
		// The Location header may be absolute, so the scheme and host are stripped before the path
		// is compared.
		assertEquals("/app/ui/dashboard", browser.get("/app/ui/").headers().firstValue("Location").orElseThrow().replaceAll("^http://[^/]+", ""));
		assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">admin</span>"));

		browser.get("/app/ui/logoff");
		// After log-off, a protected page redirects to the login page.
		assertTrue(browser.get("/app/ui/about").headers().firstValue("Location").orElseThrow().endsWith("/app/ui/login"));
	}

	@Test
	void wrongPasswordOrEmptyFieldIsRefusedOnTheLoginPage() throws Exception {
		var browser = new Browser(port);
		var wrong = browser.signIn("admin", "not-the-password");
		assertEquals(200, wrong.statusCode());
		assertTrue(wrong.body().contains("Bad username or password."));
		assertTrue(browser.signIn("", "x").body().contains("Please enter your username and password."));
		assertTrue(browser.signIn("nobody", "x").body().contains("Bad username or password."));
		// None of the refused attempts left the browser signed in, so the protected page still
		// redirects.
		assertEquals(302, browser.get("/app/ui/about").statusCode());
	}

	@Test
	void createdUserSignsInUntilDeleted() throws Exception {
		var user = database.createUser("alice", "Alice", "alice@example.com", "s3cret".toCharArray(), false);
		// Passwords are compared with case.
		assertFalse(database.verifyPassword(user, "S3cret".toCharArray()));
		// Usernames are not: the upper-case name clashes with the existing user.
		assertThrows(IllegalStateException.class,
				() -> database.createUser("ALICE", "Other", "", "x".toCharArray(), false));
		assertEquals(302, new Browser(port).signIn("alice", "s3cret").statusCode());

		database.deleteUser(user);
		// A deleted user gets the same message as an unknown one.
		assertTrue(new Browser(port).signIn("alice", "s3cret").body().contains("Bad username or password."));
	}

	@Test
	void userPostedWithAPasswordThroughTheObjectsApiSignsIn() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertEquals(200, admin.postJson("/app/api/objects/users",
				"{\"username\":\"maria\",\"name\":\"Maria\",\"email\":\"maria@example.com\",\"password\":\"m4ria-pw\"}").statusCode());
		// The third argument is the message shown if the assertion fails.
		assertTrue(admin.get("/app/api/objects/users").body().contains("\"username\":\"maria\""), "listed with the program's users");
		var maria = new Browser(port);
		assertEquals(302, maria.signIn("maria", "m4ria-pw").statusCode());
		assertTrue(maria.get("/app/ui/about").body().contains("<span id=\"username\">maria</span>"));
	}
}
