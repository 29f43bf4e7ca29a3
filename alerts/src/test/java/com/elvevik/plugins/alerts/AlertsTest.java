/*
 * Tests alerts end to end by registering test monitors as singleton beans, which the alerts
 * service then finds among the Monitor beans. Results are read back through the dashboard page
 * over HTTP and through the services directly. An alert's id is its monitor's class name, and the
 * dashboard element tested for is "alert-" followed by that name. add records each bean name so
 * that remove destroys it after the test and later tests do not see leftover monitors.
 */
package com.elvevik.plugins.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.alerts.Alert.Dismission;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;

@ProgramTest
class AlertsTest {

	@LocalServerPort
	int port;

	@Autowired
	ConfigurableApplicationContext context;

	@Autowired
	AlertsService alertsService;

	@Autowired
	DismissalService dismissalService;

	@Autowired
	TenantService tenantService;

	@Autowired
	UserService userService;

	/**
	 * Holds the names of the beans registered by the current test, for remove to destroy.
	 */
	private final List<String> added = new ArrayList<>();

	/** A monitor raising one alert; each subclass is a monitor of its own (its class names it). */
	static class TestMonitor implements Monitor {
		final AlertType type;
		final Dismission dismission;
		final Scope scope;
		/**
		 * This is the only content argument. A test changes it to alter the alert's state string,
		 * and volatile makes the new value visible to the thread that serves the next query.
		 */
		volatile Object argument = "1";

		TestMonitor(AlertType type, Dismission dismission, Scope scope) {
			this.type = type;
			this.dismission = dismission;
			this.scope = scope;
		}

		public Optional<Alert> query() {
			// The resource key uses the subclass's simple name, so each monitor class produces its
			// own state string and its own dashboard text key.
			return Optional.of(new Alert.Builder().bundle("test").type(type).resourceKey("test." + getClass().getSimpleName())
					.contentArguments(argument).dismission(dismission)
					.action("test.go", "fa-play", () -> {
						throw new UriRedirect("/app/ui/about");
					}, "btn-success").build());
		}

		public Scope scope() {
			return scope;
		}
	}

	static class UntilRestart extends TestMonitor {
		UntilRestart() {
			super(AlertType.WARNING, Dismission.RESTART, Scope.TENANT);
		}
	}

	static class Never extends TestMonitor {
		Never() {
			super(AlertType.ERROR, Dismission.NEVER, Scope.TENANT);
		}
	}

	static class UntilLogin extends TestMonitor {
		UntilLogin() {
			super(AlertType.INFO, Dismission.LOGIN, Scope.USER);
		}
	}

	static class UntilStateChange extends TestMonitor {
		UntilStateChange() {
			super(AlertType.WARNING, Dismission.UNTIL_STATE_CHANGE, Scope.TENANT);
		}
	}

	static class UntilUpgrade extends TestMonitor {
		UntilUpgrade() {
			super(AlertType.WARNING, Dismission.UPGRADE, Scope.TENANT);
		}
	}

	static class SystemOnly extends TestMonitor {
		SystemOnly() {
			super(AlertType.INFO, Dismission.FOREVER, Scope.SYSTEM);
		}
	}

	/**
	 * query throws, so that a test can check the service logs this monitor, leaves it out, and
	 * still lists the others.
	 */
	static class Failing extends TestMonitor {
		Failing() {
			super(AlertType.ERROR, Dismission.NEVER, Scope.TENANT);
		}

		public Optional<Alert> query() {
			throw new IllegalStateException("cannot tell");
		}
	}

	private <T extends Monitor> T add(T monitor) {
		var name = monitor.getClass().getName();
		// The bean name is the class name, so a test can add at most one monitor of each class
		// before remove runs.
		context.getBeanFactory().registerSingleton(name, monitor);
		added.add(name);
		return monitor;
	}

	@AfterEach
	void remove() {
		// The cast is needed because destroySingleton for a single name is declared on
		// DefaultListableBeanFactory, not on the factory type the context returns.
		added.forEach(((DefaultListableBeanFactory) context.getBeanFactory())::destroySingleton);
	}

	private static boolean has(List<AlertInstance> alerts, Class<?> monitor) {
		return alerts.stream().anyMatch(a -> a.id().equals(monitor.getName()));
	}

	private Document dashboard(Browser browser) throws Exception {
		return Jsoup.parse(browser.get("/app/ui/dashboard").body());
	}

	private static String id(Class<?> monitor) {
		return "alert-" + monitor.getName();
	}

	@Test
	void theDashboardShowsAlertsAndDismissedOnesStayHiddenAsTheirDismissionSays() throws Exception {
		add(new UntilRestart());
		add(new Never());
		add(new UntilLogin());
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var doc = dashboard(browser);
		assertNotNull(doc.getElementById(id(UntilRestart.class)));
		assertNotNull(doc.getElementById(id(UntilLogin.class)));
		var never = doc.getElementById(id(Never.class));
		assertNotNull(never);
		// Never offers no dismissal, so its card has no dismiss button.
		assertTrue(never.select("button[name=dismiss]").isEmpty());

		// The test posts a dismissal for all three monitors, Never included. Each post must end in
		// a redirect, and Never must still show afterwards because the service ignores its
		// dismissal.
		for (var monitor : List.of(UntilRestart.class, Never.class, UntilLogin.class)) {
			var response = browser.post("/app/ui/dashboard", "alert", monitor.getName(), "dismiss", "true");
			assertEquals(302, response.statusCode());
		}
		doc = dashboard(browser);
		assertNull(doc.getElementById(id(UntilRestart.class)));
		assertNull(doc.getElementById(id(UntilLogin.class)));
		assertNotNull(doc.getElementById(id(Never.class)));

		var admin = userService.getUser("admin");
		var system = tenantService.getSystemTenant();
		// This repeats the check through the service. UntilRestart stays hidden by its in-memory
		// key and Never stays listed among the errors.
		assertFalse(has(alertsService.alerts(system, admin, AlertType.WARNING), UntilRestart.class));
		assertTrue(has(alertsService.alerts(system, admin, AlertType.ERROR), Never.class));

		// The pause makes the new sign-in's login time later than the LOGIN dismissal, so hides
		// returns false and UntilLogin shows again. UntilRestart stays hidden because the process
		// has not restarted.
		Thread.sleep(5);
		var again = new Browser(port);
		again.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		doc = dashboard(again);
		assertNotNull(doc.getElementById(id(UntilLogin.class)));
		assertNull(doc.getElementById(id(UntilRestart.class)));
	}

	@Test
	void anActionRunsAndSendsTheUserWhereItSays() throws Exception {
		add(new Never());
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// Action index 0 selects the alert's only action. That action throws a redirect to the
		// about page, and the test expects it to come back as a 302.
		var response = browser.post("/app/ui/dashboard", "alert", Never.class.getName(), "action", "0");
		assertEquals(302, response.statusCode());
		// The scheme and host are stripped, so an absolute Location and a relative one compare the
		// same.
		assertEquals("/app/ui/about", response.headers().firstValue("Location").orElse("").replaceAll("^https?://[^/]+", ""));
	}

	@Test
	void alertsAreListedByTypeAndAlertsDismissedUntilAStateChangeOrUpgradeComeBackThen() {
		var admin = userService.getUser("admin");
		var system = tenantService.getSystemTenant();
		var state = add(new UntilStateChange());
		add(new UntilUpgrade());
		add(new Never());
		var warnings = alertsService.alerts(system, admin, AlertType.WARNING);
		assertTrue(has(warnings, UntilStateChange.class) && has(warnings, UntilUpgrade.class));
		assertFalse(has(warnings, Never.class));

		// Each warning is dismissed by every kind it offers. Never is an ERROR, so it is not among
		// the warnings.
		for (var a : warnings) {
			a.alert().dismission().forEach(d -> dismissalService.dismiss(system, admin, a, d));
		}
		warnings = alertsService.alerts(system, admin, AlertType.WARNING);
		assertFalse(has(warnings, UntilStateChange.class) || has(warnings, UntilUpgrade.class));

		// The new argument changes the state string, so the UNTIL_STATE_CHANGE row no longer hides
		// that alert.
		state.argument = "2";
		assertTrue(has(alertsService.alerts(system, admin, AlertType.WARNING), UntilStateChange.class));

		var was = System.getProperty("elvevik.version");
		// The elvevik.version property is overridden only for this check. The finally block
		// restores the old value, or clears the property if there was none, so later tests see the
		// usual version.
		System.setProperty("elvevik.version", "99.0.0");
		try {
			assertTrue(has(alertsService.alerts(system, admin, AlertType.WARNING), UntilUpgrade.class));
		} finally {
			if (was == null) {
				System.clearProperty("elvevik.version");
			} else {
				System.setProperty("elvevik.version", was);
			}
		}
	}

	@Test
	void scopesDecideWhoSeesAnAlertAndWhoseDismissalHidesIt() {
		add(new SystemOnly());
		add(new Never());
		add(new UntilLogin());
		add(new Failing());
		var admin = userService.getUser("admin");
		var system = tenantService.getSystemTenant();
		// This tenant is built in memory and is not the system tenant, so SYSTEM-scope monitors
		// must not list for it.
		var other = new Tenant("alerts-test-tenant", "Other", "other.example", false);
		// bob is a new user who is not an administrator, so only USER-scope alerts reach him.
		var bob = new User();
		bob.setUsername("bob");

		var adminAlerts = alertsService.alerts(system, admin);
		assertTrue(has(adminAlerts, SystemOnly.class) && has(adminAlerts, Never.class) && has(adminAlerts, UntilLogin.class));
		assertFalse(has(adminAlerts, Failing.class));
		assertFalse(has(alertsService.alerts(other, admin), SystemOnly.class));
		assertTrue(has(alertsService.alerts(other, admin), Never.class));

		var bobAlerts = alertsService.alerts(system, bob);
		assertTrue(has(bobAlerts, UntilLogin.class));
		assertFalse(has(bobAlerts, Never.class) || has(bobAlerts, SystemOnly.class));

		var bobs = bobAlerts.stream().filter(a -> a.id().equals(UntilLogin.class.getName())).findFirst().get();
		// UntilLogin has USER scope, so bob's dismissal is stored under bob as owner and the admin
		// still sees the alert.
		dismissalService.dismiss(system, bob, bobs, Dismission.LOGIN);
		assertFalse(has(alertsService.alerts(system, bob), UntilLogin.class));
		assertTrue(has(alertsService.alerts(system, admin), UntilLogin.class));
	}
}
