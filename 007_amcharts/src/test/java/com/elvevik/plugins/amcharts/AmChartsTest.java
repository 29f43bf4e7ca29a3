/*
 * Tests the amCharts plug-in by registering a test dashboard widget and a micro-chart page
 * extender as beans, loading pages as admin and checking the scripts and markup they add to the
 * head and body. The chart theme setting, saved through the objects API, decides which theme
 * scripts are loaded and which themes the generated factory script creates; it is set back to
 * DEFAULT in a finally block. A third test logs session times and reads the session-times
 * statistics as JSON, checking whole minutes, the gravatar picture and that a user who never
 * signed in is left out. Beans added by a test are destroyed after it.
 */
package com.elvevik.plugins.amcharts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@ProgramTest
class AmChartsTest {

	@LocalServerPort
	int port;

	@Autowired
	ConfigurableApplicationContext context;

	@Autowired
	UsageService usageService;

	@Autowired
	UserService userService;

	/**
	 * Bean names registered by the current test, destroyed again after it.
	 */
	private final List<String> added = new ArrayList<>();

	/**
	 * A dashboard widget registered under testChart; that name appears in the widget's element id
	 * and as the key of its theme factory, and its body holds only a canvas element.
	 */
	static class TestChart extends AmChartsDashboardWidget {
		TestChart() {
			super("charts", "testChart");
		}

		@Override
		protected void onRenderWidget(Document document, Element widget, Element menuItems) {
			widget.appendElement("div").attr("id", "testChartCanvas");
		}
	}

	/**
	 * A micro chart whose extender is given about, which the test shows is the only page it
	 * extends.
	 */
	static class TestMicroChart extends AmChartsMicroChartPageExtender {
		TestMicroChart() {
			super("aboutMicro", "about");
		}
	}

	/**
	 * The bean is passed through App.wire before it is registered under its class name, and the
	 * name is kept for removal after the test.
	 */
	private void add(Object bean) {
		var name = bean.getClass().getName();
		context.getBeanFactory().registerSingleton(name, App.wire(bean));
		added.add(name);
	}

	@AfterEach
	void remove() {
		added.forEach(((DefaultListableBeanFactory) context.getBeanFactory())::destroySingleton);
	}

	private Browser admin() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		return browser;
	}

	/**
	 * Sources of the external scripts in the head, in document order, so the order of loading can
	 * be checked.
	 */
	private static List<String> headScripts(Document doc) {
		return doc.head().select("script[src]").eachAttr("src");
	}

	@Test
	void theChartThemeSettingDecidesTheThemesAChartWidgetLoads() throws Exception {
		add(new TestChart());
		var browser = admin();
		// The settings page is locked while unlicensed; the objects API saves the setting.
		assertEquals(200, browser.postJson("/app/api/objects/charts", "{\"chartTheme\":\"DATAVIZ\"}").statusCode());
		try {
			var doc = Jsoup.parse(browser.get("/app/ui/dashboard").body());
			var scripts = headScripts(doc);
			assertTrue(scripts.contains("/app/content/amcharts5/themes/Dataviz.js"), scripts.toString());
			// The amCharts index script must be loaded before the program's own charts script.
			assertTrue(scripts.indexOf("/app/content/amcharts5/index.js") < scripts.indexOf("/app/content/js/jadcharts.js"));
			// Inline head scripts hold the theme factory that each chart widget registers under
			// its key.
			var factory = doc.head().select("script:not([src])").html();
			assertTrue(factory.contains("BaseChart.THEME_FACTORIES[\"testChart\"]"), factory);
			// With DATAVIZ chosen, the factory creates the Dataviz theme and the program's own
			// JADTheme is not used.
			assertTrue(factory.contains("am5themes_Dataviz.new(root)") && !factory.contains("JADTheme"), factory);
			// The widget's content is wrapped in a full-width column inside a row of the card
			// body.
			assertNotNull(doc.selectFirst("#widget-testChart .card-body > .row > .col-12"));
			assertNotNull(doc.selectFirst("#widget-testChart #testChartCanvas"));
		} finally {
			// Restores the default theme even if an assertion above fails, as the setting is
			// shared with other tests.
			browser.postJson("/app/api/objects/charts", "{\"chartTheme\":\"DEFAULT\"}");
		}
		var doc = Jsoup.parse(browser.get("/app/ui/dashboard").body());
		assertFalse(headScripts(doc).contains("/app/content/amcharts5/themes/Dataviz.js"));
		// With DEFAULT, the Dataviz script is gone and the factory creates JADTheme followed by
		// the Animated theme.
		assertTrue(doc.head().select("script:not([src])").html().contains("JADTheme.new(root), am5themes_Animated.new(root)"));
	}

	@Test
	void aMicroChartExtendsOnlyThePageOfItsUri() throws Exception {
		add(new TestMicroChart());
		var browser = admin();
		var about = Jsoup.parse(browser.get("/app/ui/about").body());
		// The about page gets the XY chart script and a factory creating the Micro theme, and its
		// body loads the page-extender script.
		assertTrue(headScripts(about).contains("/app/content/amcharts5/xy.js"));
		assertTrue(about.head().select("script:not([src])").html().contains("am5themes_Micro.new(root)"));
		assertNotNull(about.body().selectFirst("script[src=/app/content/js/jadcharts-page-extender.js]"));
		var dashboard = Jsoup.parse(browser.get("/app/ui/dashboard").body());
		// The dashboard is not the extender's page, so the page-extender script must be missing
		// there.
		assertTrue(dashboard.select("script[src=/app/content/js/jadcharts-page-extender.js]").isEmpty());
	}

	@Test
	void sessionTimesGiveTheWholeMinutesOfEachUserSignedInWithinThirtyDays() throws Exception {
		var browser = admin();
		// Signing off ends the admin's session, whose time is then added to that user's total.
		browser.get("/app/ui/logoff");
		var admin = userService.getUser("admin");
		// An earlier session of two minutes and five seconds.
		usageService.log(125_000, "sessionTimeMs", admin.getUuid());
		// The user database with the lowest weight is used to make the extra user.
		var db = context.getBeansOfType(UserDatabase.class).values().stream()
				.min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		var never = db.createUser("never-signed-in", "Never", "never@example.com", "x-pass".toCharArray(), false);
		// Ten minutes are logged for a user who has never signed in, yet that user must not appear
		// in the results.
		usageService.log(600_000, "sessionTimeMs", never.getUuid());
		try {
			// Fetched by a browser that has not signed in, and expected to answer 200.
			var response = new Browser(port).get("/app/management/stats/sessionTimes");
			assertEquals(200, response.statusCode());
			JsonNode mine = null;
			for (var node : new ObjectMapper().readTree(response.body())) {
				assertFalse(node.get("name").asText().equals("Never"));
				if (node.get("name").asText().equals(admin.getName())) {
					mine = node;
				}
			}
			assertNotNull(mine, response.body());
			assertTrue(mine.get("minutes").asLong() >= 2);
			// The picture address is the Gravatar avatar for the MD5 hex of the user's email,
			// asked for at size 60.
			assertEquals("https://www.gravatar.com/avatar/" + DigestUtils.md5Hex(admin.getEmail()) + "?s=60",
					mine.get("pictureSettings").get("src").asText());
		} finally {
			// The extra user is removed even when an assertion fails.
			db.deleteUser(never);
		}
	}
}
