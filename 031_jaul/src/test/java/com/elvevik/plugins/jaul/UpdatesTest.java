/*
 * Tests update checking, downloading and uploading against an UpdateServer that offers NEWER and
 * is started on a free port before each test. start points AppRegistry.UPDATE_URL at that server,
 * keeps the previous value, and signs in an admin browser. stop switches the server to an older
 * version and checks once more, then stops the server and restores the property. json and
 * waitUntilIdle read the JSON state APIs, and waitUntilIdle polls until update work is no longer
 * busy. Settings changed through /app/api/objects/jaul are put back in finally blocks.
 */
package com.elvevik.plugins.jaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.gardensched.DistributedRunnable;
import com.sshtools.jaul.AppRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.updates.UpdateServer;

/**
 * Updates, checked against the update server stand-in offering a newer version than the running
 * one. Installing is the host installer's job, which this host lacks: an update downloads the
 * package and then reports that.
 */
@ProgramTest
class UpdatesTest {

	/**
	 * Higher than the running version, so each check against the server reports it as available.
	 */
	static final String NEWER = "99.0.0";

	@LocalServerPort
	int port;

	@Autowired
	JaulService jaulService;

	UpdateServer server;
	String previousUrl;
	Browser admin;

	@BeforeEach
	void start() throws Exception {
		server = UpdateServer.start(0, NEWER);
		// setProperty returns the previous value, or null when the property was unset, and stop
		// uses it to restore or clear the property.
		previousUrl = System.setProperty(AppRegistry.UPDATE_URL, server.getUrl());
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
	}

	@AfterEach
	void stop() {
		// Leaves no update pending for other tests: the server now offers an older version.
		server.setVersion("0.0.1");
		// This must run before server.stop, so that the check reaches the server while it offers
		// 0.0.1.
		jaulService.check();
		server.stop();
		if (previousUrl == null) {
			System.clearProperty(AppRegistry.UPDATE_URL);
		} else {
			System.setProperty(AppRegistry.UPDATE_URL, previousUrl);
		}
	}

	JsonNode json(Browser browser, String path) throws Exception {
		var res = browser.get(path);
		// Fails with the body as the message when the status is not 200, then parses the body as a
		// JSON tree.
		assertEquals(200, res.statusCode(), res.body());
		return new ObjectMapper().readTree(res.body());
	}

	JsonNode waitUntilIdle() throws Exception {
		// Polls up to 100 times, 100 ms apart, which is about ten seconds, before giving up with
		// an AssertionError.
		for (int i = 0; i < 100; i++) {
			var state = json(admin, "/app/api/update-state");
			if (!state.get("busy").asBoolean()) {
				return state;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Still updating");
	}

	@Test
	void updateCheckReportsTheNewerVersionOfTheUpdateServer() throws Exception {
		// The check API reports the available and current versions and a null error; the state API
		// then holds the same available version.
		var state = json(admin, "/app/api/update-check");
		assertEquals(NEWER, state.get("availableVersion").asText());
		assertEquals(jaulService.getVersion(), state.get("currentVersion").asText());
		assertTrue(state.get("error").isNull());
		assertEquals(NEWER, json(admin, "/app/api/update-state").get("availableVersion").asText());
	}

	@Test
	void updateCheckNeedsASignedInUser() throws Exception {
		// A fresh browser that has never signed in gets 401.
		assertEquals(401, new Browser(port).get("/app/api/update-check").statusCode());
	}

	@Test
	void aFailedCheckIsReportedAndAlertedWithACheckAgainAction() throws Exception {
		// With the server stopped the check fails: there is no available version, the error is
		// set, and the dashboard alert quotes that error.
		server.stop();
		var state = json(admin, "/app/api/update-check");
		assertTrue(state.get("availableVersion").isNull());
		assertFalse(state.get("error").isNull());
		var dashboard = admin.get("/app/ui/dashboard").body();
		assertTrue(dashboard.contains("The check for updates failed: " + state.get("error").asText()), dashboard);
		// The new server takes a new free port, so the property is pointed at its URL again; the
		// update-check page then checks afresh and drops its failed block.
		server = UpdateServer.start(0, NEWER);
		System.setProperty(AppRegistry.UPDATE_URL, server.getUrl());
		var page = Jsoup.parse(admin.get("/app/ui/update-check").body());
		assertEquals(NEWER, page.getElementById("availableVersion").text());
		assertNull(page.getElementById("checkFailed"));
	}

	@Test
	void noUpdateAddressMeansAFailedCheck() throws Exception {
		// With no update address, the error text names the property; the property is set back
		// afterwards.
		System.clearProperty(AppRegistry.UPDATE_URL);
		assertTrue(json(admin, "/app/api/update-check").get("error").asText().contains(AppRegistry.UPDATE_URL));
		System.setProperty(AppRegistry.UPDATE_URL, server.getUrl());
	}

	@Test
	void branchesListTheDefaultFirst() throws Exception {
		var rows = json(admin, "/app/api/update-branches").get("rows");
		assertEquals("Default", rows.get(0).get("name").asText());
		// The default branch is listed first with an empty value, followed by main.
		assertEquals("", rows.get(0).get("value").asText());
		assertEquals("main", rows.get(1).get("value").asText());
	}

	@Test
	void startUpdateDownloadsThePackageAndLeavesInstallingToTheHost() throws Exception {
		// The check runs first so the update has a version to fetch; start-update returns before
		// the download ends, hence the wait.
		jaulService.check();
		var started = json(admin, "/app/api/start-update");
		assertEquals(NEWER, started.get("availableVersion").asText());
		var state = waitUntilIdle();
		assertEquals("END", state.get("downloadEvent").get("type").asText());
		// The END download event carries the byte count, which must equal the package length; the
		// error then says that this host has no installer.
		assertEquals(server.getPackage().length, state.get("downloadEvent").get("value").asLong());
		assertTrue(state.get("error").asText().startsWith("No installer on this host"), state.toString());
	}

	@Test
	void theScheduledCheckFindsTheNewerVersion() throws Exception {
		// Runs the check job through the service's scheduler with no delay and waits up to 30
		// seconds on its future, so the assertion sees the job's result.
		jaulService.getScheduler().schedule(DistributedRunnable.of(new JaulUpdateCheckJob(), "system"), 0, TimeUnit.MILLISECONDS)
				.get(30, TimeUnit.SECONDS);
		assertEquals(NEWER, jaulService.getAvailableVersion().orElseThrow());
	}

	@Test
	void theScheduledCheckDoesNotCheckWhileAutomaticChecksAreOff() throws Exception {
		// With automatic checks off, the job runs without finding a version; the setting is turned
		// back on in finally.
		admin.postJson("/app/api/objects/jaul", "{\"automaticCheck\":false}");
		try {
			jaulService.getScheduler().schedule(DistributedRunnable.of(new JaulUpdateCheckJob(), "system"), 0, TimeUnit.MILLISECONDS)
					.get(30, TimeUnit.SECONDS);
			assertTrue(jaulService.getAvailableVersion().isEmpty());
		} finally {
			admin.postJson("/app/api/objects/jaul", "{\"automaticCheck\":true}");
		}
	}

	@Test
	void changingThePhaseChecksAgain() throws Exception {
		// Nothing is available before the phase changes, so NEWER appearing afterwards shows that
		// saving the phase ran a check.
		assertTrue(jaulService.getAvailableVersion().isEmpty());
		admin.postJson("/app/api/objects/jaul", "{\"phase\":\"EA\"}");
		try {
			assertEquals(NEWER, jaulService.getAvailableVersion().orElseThrow());
		} finally {
			admin.postJson("/app/api/objects/jaul", "{\"phase\":\"STABLE\"}");
		}
	}

	@Test
	void anAvailableUpdateIsAlertedOnTheDashboardAndMayBePutOff() throws Exception {
		jaulService.check();
		var dashboard = Jsoup.parse(admin.get("/app/ui/dashboard").body());
		assertTrue(dashboard.text().contains("Version " + NEWER + " is available."), dashboard.text());
		var widget = dashboard.getElementById("widget-updates");
		assertEquals(NEWER, widget.getElementById("availableVersion").text());
		assertEquals(jaulService.getVersion(), widget.getElementById("installedVersion").text());
		assertNull(widget.getElementById("noUpdateAvailable"));

		// The alert's second action puts the update off for a day.
		var alert = dashboard.select("div.alert:contains(Version " + NEWER + " is available.)").first();
		// The alert's id is read from its hidden form field and posted back with action index 1.
		var id = alert.selectFirst("input[name=alert]").val();
		try {
			admin.post("/app/ui/dashboard", "alert", id, "action", "1");
			// The deferral must reach more than 23 hours ahead, which leaves room for the time the
			// test takes; deferUntil is reset to 0 afterwards.
			assertTrue(jaulService.getUpdatesDeferredUntil() > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(23));
		} finally {
			admin.postJson("/app/api/objects/jaul", "{\"deferUntil\":0}");
		}
	}

	@Test
	void theAboutPageShowsTheUpdateBlock() throws Exception {
		var about = Jsoup.parse(admin.get("/app/ui/about").body());
		// Before any check in this test, the About page shows the no-update block and the STABLE
		// phase; after a check, the update button carries NEWER in jad:arg0.
		assertNotNull(about.getElementById("noUpdateAvailable"));
		assertEquals("STABLE", about.getElementById("phase").text());
		jaulService.check();
		about = Jsoup.parse(admin.get("/app/ui/about").body());
		assertNull(about.getElementById("noUpdateAvailable"));
		assertEquals(NEWER, about.getElementById("updateButton").attr("jad:arg0"));
	}

	@Test
	void theUpdatePageIsForAdministrators() throws Exception {
		var page = admin.get("/app/ui/system-update");
		assertEquals(200, page.statusCode());
		// The page opens for the admin and contains the start control.
		assertNotNull(Jsoup.parse(page.body()).getElementById("start"));
	}

	@Test
	void anAdministratorSigningInIsOfferedThePendingUpdateAndMayPutItOff() throws Exception {
		// Put off until a time now past, so the offer shows at once.
		admin.postJson("/app/api/objects/jaul", "{\"deferUntil\":1}");
		try {
			jaulService.check();
			var browser = new Browser(port);
			// A fresh sign-in, with the deferral in the past and an update pending, is redirected
			// to the offer page.
			var res = browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
			assertTrue(res.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/update-available"));
			var offer = Jsoup.parse(browser.get("/app/ui/update-available").body());
			assertEquals(NEWER, offer.getElementById("availableVersion").text());
			// Posting notNow defers the update into the future and redirects elsewhere, so a later
			// sign-in is not sent to the offer page.
			var later = browser.post("/app/ui/update-available", "notNow", "true");
			assertEquals(302, later.statusCode());
			assertFalse(later.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/update-available"));
			assertTrue(jaulService.getUpdatesDeferredUntil() > System.currentTimeMillis());
			var again = new Browser(port).signIn("admin", ProgramTest.ADMIN_PASSWORD);
			assertFalse(again.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/update-available"));
		} finally {
			admin.postJson("/app/api/objects/jaul", "{\"deferUntil\":0}");
		}
	}

	@Test
	void anUploadedPackageIsHandedToTheInstaller() throws Exception {
		// The package bytes are sent as program.sh. The upload is accepted, and the install step
		// then fails because this host has no installer.
		var res = admin.postMultipart("/upload/package", Map.of(), Map.of("program.sh", server.getPackage()));
		assertEquals(200, res.statusCode(), res.body());
		assertTrue(res.body().contains("The package is uploaded and is being installed."), res.body());
		var state = waitUntilIdle();
		assertTrue(state.get("error").asText().startsWith("No installer on this host"), state.toString());
	}

	@Test
	void anUploadThatIsNoInstallerIsRefused() throws Exception {
		// A text file is refused with 400; without a session, the package upload gets 401.
		var res = admin.postMultipart("/upload/package", Map.of(), Map.of("notes.txt", "hello".getBytes(StandardCharsets.UTF_8)));
		assertEquals(400, res.statusCode());
		assertTrue(res.body().contains("Unexpected update package file type"), res.body());
		assertEquals(401, new Browser(port).postMultipart("/upload/package", Map.of(), Map.of("program.sh", server.getPackage()))
				.statusCode());
	}
}
