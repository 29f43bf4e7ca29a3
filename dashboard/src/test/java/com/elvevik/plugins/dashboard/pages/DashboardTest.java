/*
 * Registers TestWidget records as singleton beans and reads the dashboard HTML as the signed-in
 * admin. The tests check which widgets show, their weight order, their placement, their menu
 * items, and that a failing widget affects only its own card. Bean names are recorded so remove
 * destroys them after each test. Other widgets in the program may also be on the page, so the
 * checks look only at the test's own cards.
 */
package com.elvevik.plugins.dashboard.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.dashboard.WidgetPlacement;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;

@ProgramTest
class DashboardTest {

	@LocalServerPort
	int port;

	@Autowired
	ConfigurableApplicationContext context;

	private final List<String> added = new ArrayList<>();

	/**
	 * A widget of the given weight whose body says its name; a widget with menu items adds one.
	 */
	record TestWidget(String name, Integer weight, boolean display, boolean menu, WidgetPlacement placement)
			implements DashboardWidget {

		public String getIcon() {
			return "fa-star";
		}

		public String getBundle() {
			return "test";
		}

		public String getName() {
			return name;
		}

		public WidgetPlacement getPlacement() {
			return placement;
		}

		public void renderWidget(Document document, Element widget) {
			// The widget named "broken" throws, to drive the dashboard's failure path.
			if ("broken".equals(name)) {
				throw new IllegalStateException("no data");
			}
			widget.appendElement("p").addClass("said").text(name);
		}

		/**
		 * The dashboard calls this three-argument form. It adds a menu item when menu is true,
		 * then fills the body through the two-argument form.
		 */
		public void renderWidget(Document document, Element widget, Element menuItems) {
			if (menu) {
				menuItems.appendElement("a").addClass("item").text(name);
			}
			renderWidget(document, widget);
		}

		public Integer weight() {
			return weight;
		}

		public boolean wantsDisplay() {
			return display;
		}
	}

	private void add(TestWidget widget) {
		// The "testWidget." prefix keeps these names apart from other beans. Adding two widgets
		// with the same name in one test would clash.
		var name = "testWidget." + widget.name();
		context.getBeanFactory().registerSingleton(name, widget);
		added.add(name);
	}

	@AfterEach
	void remove() {
		added.forEach(((DefaultListableBeanFactory) context.getBeanFactory())::destroySingleton);
	}

	private Document dashboard() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var response = browser.get("/app/ui/dashboard");
		// A 200 confirms that the signed-in admin gets the page itself, not a redirect.
		assertEquals(200, response.statusCode());
		return Jsoup.parse(response.body());
	}

	@Test
	void showsTheWidgetsThatWantDisplayInWeightOrder() throws Exception {
		add(new TestWidget("heavy", 50, true, false, WidgetPlacement.STANDARD));
		add(new TestWidget("light", 10, true, true, WidgetPlacement.STANDARD));
		add(new TestWidget("shy", 20, false, false, WidgetPlacement.STANDARD));
		var doc = dashboard();
		// Only the relative order of the test's cards is checked, since other widgets may share
		// the container. light (weight 10) must come before heavy (weight 50).
		var cards = doc.select("#widgets .card").eachAttr("id").stream().filter(id -> id.startsWith("widget-")).toList();
		assertTrue(cards.indexOf("widget-light") >= 0 && cards.indexOf("widget-light") < cards.indexOf("widget-heavy"),
				cards.toString());
		// shy's wantsDisplay is false, so it gets no card.
		assertNull(doc.getElementById("widget-shy"));
		assertEquals("heavy", doc.selectFirst("#widget-heavy .card-body .said").text());
		// Only light has menu set, so its header's menu holds one item.
		assertEquals("light", doc.selectFirst("#widget-light .card-header .widget-menu .item").text());
	}

	@Test
	void expandedWidgetsGoBelowAndAFailingWidgetSpoilsOnlyItsOwnCard() throws Exception {
		// wide and broken both weigh 0. wide goes below the other cards, and broken's exception
		// must not stop fine from rendering.
		add(new TestWidget("wide", 0, true, false, WidgetPlacement.EXPANDED_BOTTOM));
		add(new TestWidget("broken", 0, true, false, WidgetPlacement.STANDARD));
		add(new TestWidget("fine", 1, true, false, WidgetPlacement.STANDARD));
		var doc = dashboard();
		assertNotNull(doc.selectFirst("#expandedWidgets #widget-wide"));
		assertNull(doc.selectFirst("#widgets #widget-wide"));
		// The test expects the failure notice inside broken's body, found by its jad:i18n key
		// "widget.failed".
		assertNotNull(doc.selectFirst("#widget-broken .card-body [jad:i18n=\"widget.failed\"]"));
		assertEquals("fine", doc.selectFirst("#widget-fine .said").text());
	}

	@Test
	void signedOutVisitorsAreSentToSignIn() throws Exception {
		// A new browser that has not signed in is redirected to the sign-in page instead of seeing
		// the dashboard.
		var response = new Browser(port).get("/app/ui/dashboard");
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/app/ui/login"));
	}
}
