/*
 * Tests the task that mails raised alerts: each test registers monitor beans that raise one alert
 * each, saves the alert message settings over the objects API, runs the task and reads the mail
 * caught by MailCatcher. Alerts are queried for the system tenant as the system user, and only
 * those with keys starting with test. are treated as this class's own. Several alerts give a
 * digest whose subject counts errors and warnings, a single alert gives a mail named by its title,
 * and alerts are dismissed only once their message has gone out. Monitors are removed and the
 * settings reset to an unused address with both alert types off after each test.
 */
package com.elvevik.plugins.alertmessages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.AlertsService;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.plugins.email.MailCatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;

@ProgramTest
class AlertMessagesTest {

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@LocalServerPort
	int port;

	@Autowired
	ConfigurableApplicationContext context;

	@Autowired
	AlertMessagesTask task;

	@Autowired
	AlertsService alertsService;

	@Autowired
	TenantService tenantService;

	@Autowired
	PermissionService permissionService;

	@Autowired
	ProductService productService;

	/**
	 * Bean names registered by the current test, destroyed again after it.
	 */
	private final List<String> added = new ArrayList<>();

	/**
	 * A source of one alert of a type, dismissed until the program restarts; a dismissal holds for
	 * the monitor's class, so each alert of these tests has a class of its own.
	 */
	abstract static class TestMonitor implements Monitor {
		/**
		 * Decides whether the alert counts as an error or a warning, and so whether the settings'
		 * errorAlerts or warningAlerts flag covers it.
		 */
		final AlertType type;

		TestMonitor(AlertType type) {
			this.type = type;
		}

		/**
		 * The simple class name makes each subclass's key distinct, for example test.DigestError;
		 * the test. prefix is what raised() filters on.
		 */
		String key() {
			return "test." + getClass().getSimpleName();
		}

		/**
		 * Always raises its alert; RESTART dismissal means that once dismissed it is not raised
		 * again until the program restarts.
		 */
		public Optional<Alert> query() {
			return Optional.of(new Alert.Builder().bundle("alertMessagesTest").resourceKey(key()).type(type)
					.dismission(Alert.Dismission.RESTART).build());
		}
	}

	static class DigestError extends TestMonitor {
		DigestError() {
			super(AlertType.ERROR);
		}
	}

	static class DigestWarning extends TestMonitor {
		DigestWarning() {
			super(AlertType.WARNING);
		}
	}

	static class SingleError extends TestMonitor {
		SingleError() {
			super(AlertType.ERROR);
		}
	}

	static class SingleWarning extends TestMonitor {
		SingleWarning() {
			super(AlertType.WARNING);
		}
	}

	static class UnsentError extends TestMonitor {
		UnsentError() {
			super(AlertType.ERROR);
		}
	}

	@AfterEach
	void removeMonitors() throws Exception {
		// Spring's registerSingleton refuses a name already registered, so every monitor added by
		// a test is destroyed here; the settings are then put back to email with both alert types
		// off.
		added.forEach(((DefaultListableBeanFactory) context.getBeanFactory())::destroySingleton);
		configure("EMAIL", "nobody@digest.test", false, false);
	}

	/**
	 * The fully qualified class name serves as the bean name, so two different monitor classes
	 * never clash.
	 */
	private void monitor(TestMonitor monitor) {
		var name = monitor.getClass().getName();
		context.getBeanFactory().registerSingleton(name, monitor);
		added.add(name);
	}

	/**
	 * Signs in as admin over HTTP on each call and saves the settings through the objects API; a
	 * save that does not return 200 fails the test with the response body as message.
	 */
	private void configure(String type, String address, boolean errors, boolean warnings) throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/alertMessages", """
				{"messageType":"%s","address":"%s","errorAlerts":%s,"warningAlerts":%s}"""
				.formatted(type, address, errors, warnings));
		assertEquals(200, saved.statusCode(), saved.body());
	}

	/**
	 * Keys of all raised alerts of any type, narrowed to those of this class's monitors.
	 */
	private List<String> raised() {
		return raised(null).stream().filter(k -> k.startsWith("test.")).toList();
	}

	/**
	 * A null type asks for every raised alert; otherwise only alerts of that type are returned.
	 */
	private List<String> raised(AlertType type) {
		var system = tenantService.getSystemTenant();
		var user = permissionService.getSystemUser();
		return (type == null ? alertsService.alerts(system, user) : alertsService.alerts(system, user, type)).stream()
				.map(a -> a.alert().resourceKey()).toList();
	}

	/**
	 * Subjects of every caught message sent to the address, in the order MailCatcher returns them.
	 */
	private List<String> subjectsTo(String address) throws Exception {
		var subjects = new ArrayList<String>();
		for (var m : smtp.to(address)) {
			subjects.add(m.getSubject());
		}
		return subjects;
	}

	@Test
	void digestMailSumsTheTenantsErrorsAndWarningsThenDismissesThem() throws Exception {
		monitor(new DigestError());
		monitor(new DigestWarning());
		configure("EMAIL", "ops@digest.test", true, true);
		// Other monitors of the program may raise alerts of their own: all are counted.
		var errors = raised(AlertType.ERROR).size();
		var warnings = raised(AlertType.WARNING).size();

		task.execute();

		// The subject joins the product name with both counts; with only the two test monitors
		// raised it would read the product name followed by 1 error and 1 warning alerts.
		assertEquals(List.of("%s: %d error and %d warning alerts".formatted(productService.getProductName(), errors, warnings)),
				subjectsTo("ops@digest.test"));
		// Both test alerts were reported, so both are dismissed and none of this class's keys
		// remains raised.
		assertEquals(List.of(), raised());
	}

	@Test
	void oneAlertIsNamedByItsOwnTitleAndOnlyTheChosenTypesAreReported() throws Exception {
		// Precondition: with no other error raised, the single test error is the only alert
		// reported and gets a mail of its own rather than a digest.
		assertEquals(List.of(), raised(AlertType.ERROR), "no other error alert is raised in this program");
		monitor(new SingleError());
		monitor(new SingleWarning());
		configure("EMAIL", "ops@single.test", true, false);

		task.execute();

		// A single alert's subject carries its title, here the key with .title appended as the
		// text shown.
		assertEquals(List.of(productService.getProductName() + " error alert: test.SingleError.title"), subjectsTo("ops@single.test"));
		// Warnings were not chosen, so the warning is neither mailed nor dismissed and stays
		// raised.
		assertEquals(List.of("test.SingleWarning"), raised());
	}

	@Test
	void alertsStayWhenTheDigestCannotBeSent() throws Exception {
		monitor(new UnsentError());
		// No SMS provider is enabled in this program, so the SMS digest fails before dismissing.
		configure("SMS", "+4700000000", true, true);
		// The task fails with IllegalStateException, and the error alert is still raised
		// afterwards, so dismissal happens only after a successful send.
		assertThrows(IllegalStateException.class, task::execute);
		assertEquals(List.of("test.UnsentError"), raised());
	}
}
