/*
 * Checks that posting the DigitalOcean settings form to the UI config page is turned away with a
 * redirect to the dashboard and stores nothing. Posting the same fields as JSON to the objects API
 * does store them.
 */
package com.elvevik.plugins.digitalocean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.template.TemplateService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class DigitalOceanSettingsTest {

	@LocalServerPort
	int port;

	@Autowired
	SystemSingletonObjectDatabase<DigitalOceanConfiguration> configDb;

	@Autowired
	TemplateService templateService;

	/**
	 * Saves a fresh template-made configuration after each test so stored values do not carry over
	 * into others.
	 */
	@AfterEach
	void restoreSettings() {
		configDb.saveObject(templateService.newObject(DigitalOceanConfiguration.class));
	}

	@Test
	void theSettingsPageIsLockedWhileUnlicensedAndTheObjectsApiSavesThem() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var refused = browser.post("/app/ui/config/digitalOceanConfiguration", "cname", "apps.example.com",
				"oauthKey", "do-token");
		// A 302 to a path ending in /app/ui/dashboard, with the stored cname still null.
		assertEquals(302, refused.statusCode());
		assertTrue(refused.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/dashboard"));
		assertNull(configDb.getObject(DigitalOceanConfiguration.class).getCname());

		var saved = browser.postJson("/app/api/objects/digitalOceanConfiguration",
				"{\"cname\":\"apps.example.com\",\"oauthKey\":\"do-token\"}");
		assertEquals(200, saved.statusCode(), saved.body());

		// Read back from the singleton database, both fields match what was posted.
		var stored = configDb.getObject(DigitalOceanConfiguration.class);
		assertEquals("apps.example.com", stored.getCname());
		assertEquals("do-token", stored.getOauthKey());
	}
}
