/*
 * Tests the monitor's certificate alert by putting certificates of chosen lifetimes in place
 * through the certificate service, then querying the monitor directly or reading the dashboard as
 * a signed-in admin. Each install goes through importPEM, which checks that the certificate
 * matches its key and builds the chain with the test CA, then replaces the server's key and
 * certificate. So each query sees only the certificate installed last.
 */
package com.elvevik.plugins.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The expiry alert, raised from certificates with the lifetimes made here.
 */
@ProgramTest
class CertificateMonitorTest {

	@LocalServerPort
	int port;

	@Autowired
	CertificateService certificateService;

	@Autowired
	CertificateMonitor monitor;

	@Test
	void alertLevelsAt31And11And1DaysLeft() throws Exception {
		var ca = TestCertificates.ca("CN=Monitor Test CA");
		// The extra hour keeps each count clear of the boundary. With 32 days and an hour left the
		// test expects no alert, and with 31 days a warning.
		assertAlert(ca, Duration.ofDays(32).plusHours(1), null, null, -1);
		assertAlert(ca, Duration.ofDays(31).plusHours(1), AlertType.WARNING, "alert.certificateExpiring", 31);
		assertAlert(ca, Duration.ofDays(11).plusHours(1), AlertType.WARNING, "alert.certificateExpiring", 11);
		// Ten days and 23 hours must count as 10 whole days, not 11, so the remaining time is
		// rounded down; from here on the alert is an error.
		assertAlert(ca, Duration.ofDays(10).plusHours(23), AlertType.ERROR, "alert.certificateExpirySoon", 10);
		assertAlert(ca, Duration.ofDays(1).plusHours(1), AlertType.ERROR, "alert.certificateExpirySoon", 1);
		// Under a day left counts as 0 days and gives the expired alert.
		assertAlert(ca, Duration.ofHours(23), AlertType.ERROR, "alert.certificateExpired", 0);
	}

	@Test
	void dashboardShowsTheAlertWhoseFixOpensTheWizard() throws Exception {
		var ca = TestCertificates.ca("CN=Monitor Test CA");
		install(ca, Duration.ofDays(20).plusHours(1));
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var alert = Jsoup.parse(browser.get("/app/ui/dashboard").body()).select("#alerts > div")
				.stream().filter(e -> e.text().contains("The certificate of the server expires in 20 days")).findFirst()
				.orElseThrow();
		assertEquals("WARNING", alert.attr("data-type"));
		var id = alert.selectFirst("input[name=alert]").val();
		// Posts the alert's id with action 0 (its first action) and expects a redirect into the
		// certificate setup wizard.
		var fix = browser.post("/app/ui/dashboard", "alert", id, "action", "0");
		assertEquals(302, fix.statusCode());
		assertTrue(fix.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/wizards/certificateSetup"));
	}

	@Test
	void defaultCertificateIsFlaggedWhileFarFromExpiry() throws Exception {
		var name = new X500NameEntity();
		name.setCommonName("localhost");
		certificateService.generateSelfSigned(name);
		// A self-signed certificate made here (365 days) is still flagged as a warning, and it
		// carries no days accessory.
		var alert = monitor.query().orElseThrow();
		assertEquals(AlertType.WARNING, alert.type());
		assertEquals("alert.defaultCertificate", alert.resourceKey());
		assertTrue(alert.accessory().isEmpty());
	}

	private void assertAlert(TestCertificates.Issued ca, Duration lifetime, AlertType type, String key, long days)
			throws Exception {
		install(ca, lifetime);
		var alert = monitor.query();
		if (type == null) {
			assertTrue(alert.isEmpty(), lifetime.toString());
			return;
		}
		assertEquals(type, alert.orElseThrow().type(), lifetime.toString());
		assertEquals(key, alert.get().resourceKey());
		// Expected dismission: errors can never be dismissed, warnings until a restart.
		assertEquals(type == AlertType.ERROR ? List.of(Alert.Dismission.NEVER) : List.of(Alert.Dismission.RESTART),
				List.copyOf(alert.get().dismission()));
		// The expired case has 0 days, so its content arguments are left unchecked.
		if (days > 0) {
			assertEquals(days, alert.get().contentArguments().get(0));
		}
		// The accessory's first child gives the day count in aria-valuenow, 0 included.
		assertEquals(String.valueOf(days), alert.get().accessory().orElseThrow().child(0).attr("aria-valuenow"));
	}

	private void install(TestCertificates.Issued ca, Duration lifetime) throws Exception {
		var keys = TestCertificates.keys();
		var certificate = TestCertificates.issue(ca, "CN=monitor.example.test", keys.getPublic(), lifetime);
		certificateService.importPEM(new ByteArrayInputStream(TestCertificates.pem(keys.getPrivate())), null,
				new ByteArrayInputStream(TestCertificates.pem(certificate)),
				new ByteArrayInputStream(TestCertificates.pem(ca.certificate())));
	}
}
