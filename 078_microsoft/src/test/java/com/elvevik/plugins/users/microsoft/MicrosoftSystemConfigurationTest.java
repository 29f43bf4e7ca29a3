/*
 * Posts the Microsoft settings as admin, reads them back with a GET and parses the JSON. The
 * client id and the authorization domain must come back unchanged.
 */
package com.elvevik.plugins.users.microsoft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The Microsoft settings, whose fields have no accessors, saved and read back through the objects
 * API.
 */
@ProgramTest
class MicrosoftSystemConfigurationTest {

	@LocalServerPort
	int port;

	@Test
	void settingsSaveAndReadBack() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/microsoftSystemConfiguration",
				"{\"clientId\":\"app-1234\",\"clientSecret\":\"s3cret\",\"authorizationDomain\":\"contoso.example.com\"}");
		assertEquals(200, saved.statusCode(), saved.body());
		// The values are read back through the API, not the database, so what the API returns is
		// what is checked.
		var read = new ObjectMapper().readTree(browser.get("/app/api/objects/microsoftSystemConfiguration").body());
		assertEquals("app-1234", read.path("clientId").asText());
		assertEquals("contoso.example.com", read.path("authorizationDomain").asText());
	}
}
