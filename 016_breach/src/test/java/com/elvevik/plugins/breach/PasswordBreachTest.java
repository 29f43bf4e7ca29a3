/*
 * Signs in the admin with a plain HttpClient and cookie manager before each test, then reads and
 * writes breach objects through the objects API with small get and post helpers. The settings test
 * checks the defaults and a saved change, then writes the default threshold back. The audit test
 * publishes a detection event and expects a record, while posting a record directly gets 403. The
 * chart test renders into a jsoup document and checks display permission for the admin and for a
 * new plain user.
 */
package com.elvevik.plugins.breach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserService;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Comparator;

import org.jsoup.Jsoup;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The breach part's jobs that stand apart from the licensed feature: its settings and its audit
 * record, through the objects API as the admin, and its dashboard chart.
 */
@ProgramTest
class PasswordBreachTest {

	@LocalServerPort
	int port;

	@Autowired
	EventService eventService;

	@Autowired
	UserService userService;

	@Autowired
	PermissionService permissionService;

	@Autowired
	PasswordBreachChart chart;

	HttpClient admin;

	@BeforeEach
	void signIn() throws Exception {
		// The cookie manager keeps the session cookie from the login POST, so later calls on this
		// client are signed in; the login response itself is not checked.
		admin = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		admin.send(request("/app/ui/login").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=admin&password=" + ProgramTest.ADMIN_PASSWORD)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Builds a request to the loopback address on the server's port.
	 */
	HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
	}

	/**
	 * Returns the body only; the status is not checked.
	 */
	String get(String path) throws Exception {
		return admin.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Returns the status only; the body is dropped.
	 */
	int post(String path, String json) throws Exception {
		return admin.send(request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	@Test
	void settingsStartAtTheirDefaultsAndKeepWhatIsSaved() throws Exception {
		var defaults = get("/app/api/objects/passwordBreachConfig");
		assertTrue(defaults.contains("\"enabled\":true"));
		assertTrue(defaults.contains("\"logonCheck\":true"));
		assertTrue(defaults.contains("\"checkThresholdDays\":7"));

		assertEquals(200, post("/app/api/objects/passwordBreachConfig", "{\"checkThresholdDays\":3}"));
		assertTrue(get("/app/api/objects/passwordBreachConfig").contains("\"checkThresholdDays\":3"));
		// Puts the threshold back to 7, since the stored setting would otherwise carry 3 into
		// later tests; this status is not asserted.
		post("/app/api/objects/passwordBreachConfig", "{\"checkThresholdDays\":7}");
	}

	@Test
	void detectedBreachIsKeptAsAnAuditRecordThatCannotBeMadeByHand() throws Exception {
		// Publishing the event for admin is enough to make a record that carries the username and
		// the display name.
		eventService.publishEvent(new PasswordBreachDetectedEvent(userService.getUser("admin")));

		var records = get("/app/api/objects/passwordBreachDetected");
		assertTrue(records.contains("\"username\":\"admin\""));
		assertTrue(records.contains("\"name\":\"Administrator\""));
		assertEquals(403, post("/app/api/objects/passwordBreachDetected", "{\"username\":\"someone\"}"));
	}

	@Test
	void chartIsShownToAdministratorsOnlyWithATimeSpanAndAPlaceForTheChart() throws Exception {
		var doc = Jsoup.parse("<html><head></head><body><div id=\"widget\"></div><div id=\"menu\"></div></body></html>");
		chart.renderWidget(doc, doc.getElementById("widget"), doc.getElementById("menu"));
		assertEquals(1, doc.select("#widget > #passwordBreachChart").size());
		// The time span select starts with 7 selected.
		assertEquals("7", doc.select("#widget select[name=timeSpan] option[selected]").val());
		assertEquals("/app/content/amcharts5/index.js", doc.head().selectFirst("script").attr("src"));

		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		// henry is created with no permissions granted here; permissionService.as runs
		// wantsDisplay as each user in turn.
		var henry = db.createUser("henry", "Henry", "", "henry-pw".toCharArray(), false);
		assertTrue(permissionService.as(userService.getUser("admin"), chart::wantsDisplay));
		assertFalse(permissionService.as(henry, chart::wantsDisplay));
	}
}
