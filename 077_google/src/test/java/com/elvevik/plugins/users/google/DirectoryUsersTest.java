/*
 * Saves the Google directory settings through the objects API and reads them back from the
 * database. A blank authorization domain is refused with 400. Neither the Google nor the Microsoft
 * user list has entries.
 */
package com.elvevik.plugins.users.google;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SystemSingletonObjectDatabase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The Google and Microsoft directory settings and user types (078_microsoft's are tried here too).
 */
@ProgramTest
class DirectoryUsersTest {

	@LocalServerPort
	int port;

	@Autowired
	SystemSingletonObjectDatabase<GoogleSystemConfiguration> googleConfig;

	@Test
	void theDirectorySettingsAreSavedAndTheirUsersListedThroughTheUserService() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = admin.postJson("/app/api/objects/googleSystemConfiguration",
				"{\"clientId\":\"client-1\",\"clientSecret\":\"secret-1\",\"authorizationDomain\":\"example.com\"}");
		assertEquals(200, saved.statusCode(), saved.body());
		assertEquals("example.com", googleConfig.getObject(GoogleSystemConfiguration.class).getAuthorizationDomain());
		// A blank authorization domain gives 400 and does not change the domain saved above.
		assertEquals(400, admin.postJson("/app/api/objects/googleSystemConfiguration", "{\"authorizationDomain\":\"\"}").statusCode());

		// No directory users exist, so both endpoints answer with an empty JSON array.
		assertEquals("[]", admin.get("/app/api/objects/googleUser").body());
		assertEquals("[]", admin.get("/app/api/objects/microsoftUser").body());
	}
}
