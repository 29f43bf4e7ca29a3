/*
 * Starts the program on a local port and fetches pages over HTTP. It checks which theme stylesheet
 * the login page links for each theme cookie, and that every theme's stylesheet URL answers with
 * CSS.
 */
package com.elvevik.plugins.nodal.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class NodalThemeTest {

	@LocalServerPort
	int port;

	@Test
	void pagesNameDarkThemeByDefaultAndTheCookieThemeOtherwise() throws Exception {
		var browser = new Browser(port);
		// With no cookie at all, the login page links the dark stylesheet.
		assertTrue(browser.get("/app/ui/login").body().contains("href=\"/app/content/darknodes/bootstrap.min.css\""));
		assertTrue(browser.get("/app/ui/login", "Cookie", "theme=LIGHTNODES").body()
				.contains("href=\"/app/content/lightnodes/bootstrap.min.css\""));
		// A cookie naming DEFAULT gives the same dark stylesheet as having no cookie.
		assertTrue(browser.get("/app/ui/login", "Cookie", "theme=DEFAULT").body()
				.contains("href=\"/app/content/darknodes/bootstrap.min.css\""));
	}

	@Test
	void bothStylesheetsAreServed() throws Exception {
		var browser = new Browser(port);
		for (var theme : NodalTheme.values()) {
			var css = browser.get(theme.getThemeCssUrl());
			assertEquals(200, css.statusCode());
			// Looking for a rule for body checks that the response is the stylesheet itself, not
			// just any successful reply.
			assertTrue(css.body().contains("body{"));
		}
	}
}
