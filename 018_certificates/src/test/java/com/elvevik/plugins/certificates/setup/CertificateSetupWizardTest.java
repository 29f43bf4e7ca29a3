package com.elvevik.plugins.certificates.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.certificates.CertificateService;
import com.elvevik.plugins.certificates.HttpsConnector;
import com.elvevik.plugins.certificates.KeyType;
import com.elvevik.plugins.certificates.Keyring;
import com.elvevik.plugins.certificates.TestCertificates;

import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The certificate wizard driven over HTTP as a signed-in administrator.
 */
@ProgramTest
class CertificateSetupWizardTest {

	static final String WIZARD = "/app/ui/wizards/certificateSetup";
	static final String COMPLETE = "/app/ui/certificate-setup-complete";

	@LocalServerPort
	int port;

	@Autowired
	CertificateService certificateService;

	@Autowired
	HttpsConnector https;

	@Autowired
	Keyring keyring;

	@Test
	void selfSignedCertificateOfTheSubjectNameIsInstalledAndServed() throws Exception {
		var browser = signedIn();
		var step = choose(browser, "SELF_SIGNED");
		assertNotNull(step.getElementById("commonName"));
		browser.post(WIZARD, "action", "next", "objectResourceKey", "x500Name", "commonName", "wizard.example.test",
				"organizationalUnit", "Ops", "organization", "Example", "locality", "Oslo", "state", "Oslo",
				"country", "NO");
		assertTrue(page(browser, WIZARD).getElementById("wizardContent").text().contains("wizard.example.test"));

		assertTrue(location(browser.post(WIZARD, "action", "finish")).endsWith(COMPLETE));
		var complete = page(browser, COMPLETE);
		assertNotNull(complete.getElementById("installedCert"));
		assertNull(complete.getElementById("csrRow"));

		var subject = certificateService.systemCertificate().getSubjectName();
		assertEquals("wizard.example.test", subject.getCommonName());
		assertEquals("Example", subject.getOrganization());
		assertEquals("NO", subject.getCountry());
		assertTrue(served().getSubjectX500Principal().getName().contains("CN=wizard.example.test"));

		// A second load ends the run: the wizard starts afresh.
		assertTrue(location(browser.get(COMPLETE)).endsWith("/"));
		assertNotNull(page(browser, WIZARD).getElementById("subjectName.commonName"));
	}

	@Test
	void requestIsShownAndItsSignedCertificateUploaded() throws Exception {
		var browser = signedIn();
		choose(browser, "GENERATE_CSR");
		// A blank common name becomes the host the request was made to.
		browser.post(WIZARD, "action", "next", "objectResourceKey", "x500Name", "commonName", "",
				"organizationalUnit", "Ops", "organization", "Example", "locality", "Oslo", "state", "Oslo",
				"country", "NO");
		browser.post(WIZARD, "action", "finish");
		var complete = page(browser, COMPLETE);
		assertNull(complete.getElementById("installedCert"));
		var csr = complete.getElementById("csrText").wholeText();
		assertTrue(csr.startsWith("-----BEGIN CERTIFICATE REQUEST-----"), csr);
		browser.get(COMPLETE);

		var ca = TestCertificates.ca("CN=Wizard Test CA");
		var signed = TestCertificates.signRequest(ca, csr);
		var step = choose(browser, "UPLOAD_CERTIFICATE");
		assertNotNull(step.getElementById("caBundle"));
		browser.postMultipart(WIZARD, Map.of("action", "next", "objectResourceKey", "certificateUploadAction"),
				Map.of("certificate", TestCertificates.pem(signed), "caBundle", TestCertificates.pem(ca.certificate())));
		assertTrue(location(browser.post(WIZARD, "action", "finish")).endsWith(COMPLETE));
		assertNotNull(page(browser, COMPLETE).getElementById("installedCert"));

		assertEquals("127.0.0.1", certificateService.systemCertificate().getSubjectName().getCommonName());
		assertEquals("Wizard Test CA", certificateService.systemCertificate().getIssuerName().getCommonName());
		assertEquals(signed, served());
		assertEquals(List.of(signed, ca.certificate()),
				List.of(keyring.find(KeyType.PRIVATE_KEY_AND_CERTIFICATE).orElseThrow().chain()));
	}

	@Test
	void pemKeyCertificateAndCaAreImported() throws Exception {
		var ca = TestCertificates.ca("CN=Import Test CA");
		var keys = TestCertificates.keys();
		var certificate = TestCertificates.issue(ca, "CN=import.example.test", keys.getPublic(), Duration.ofDays(200));
		var browser = signedIn();
		var step = choose(browser, "IMPORT_PEM");
		assertNotNull(step.getElementById("privateKey"));
		browser.postMultipart(WIZARD,
				Map.of("action", "next", "objectResourceKey", "certificateImportAction", "passphrase", "sesame"),
				Map.of("privateKey", TestCertificates.encryptedPem(keys.getPrivate(), "sesame"), "certificate",
						TestCertificates.pem(certificate), "caBundle", TestCertificates.pem(ca.certificate())));
		assertTrue(location(browser.post(WIZARD, "action", "finish")).endsWith(COMPLETE));
		assertNotNull(page(browser, COMPLETE).getElementById("installedCert"));
		assertEquals(certificate, served());
		assertEquals(keys.getPrivate(), keyring.find(KeyType.PRIVATE_KEY).orElseThrow().key());
	}

	@Test
	void keyOfAnotherCertificateIsRefusedAndNothingChanges() throws Exception {
		var ca = TestCertificates.ca("CN=Mismatch Test CA");
		var certificate = TestCertificates.issue(ca, "CN=mismatch.example.test", TestCertificates.keys().getPublic(),
				Duration.ofDays(200));
		var before = served();
		var browser = signedIn();
		choose(browser, "IMPORT_PEM");
		browser.postMultipart(WIZARD, Map.of("action", "next", "objectResourceKey", "certificateImportAction"),
				Map.of("privateKey", TestCertificates.pem(TestCertificates.keys().getPrivate()), "certificate",
						TestCertificates.pem(certificate), "caBundle", TestCertificates.pem(ca.certificate())));

		assertTrue(location(browser.post(WIZARD, "action", "finish")).endsWith(WIZARD));
		assertTrue(page(browser, WIZARD).getElementById("feedback").text()
				.contains("The certificate is not the one of the private key"));
		assertEquals(before, served());
		// The run is not finished, so the completion page sends the user back to the wizard.
		assertTrue(location(browser.get(COMPLETE)).endsWith(WIZARD));
	}

	private Browser signedIn() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		return browser;
	}

	/**
	 * Passes the start step, which shows the certificate in use, and chooses the action; gives the
	 * step that follows.
	 */
	private Document choose(Browser browser, String action) throws Exception {
		var start = page(browser, WIZARD);
		assertEquals(certificateService.systemCertificate().getSubjectName().getCommonName(),
				start.getElementById("subjectName.commonName").text());
		browser.post(WIZARD, "action", "next");
		assertNotNull(page(browser, WIZARD).getElementById("certificateAction"));
		browser.post(WIZARD, "action", "next", "objectResourceKey", "certificateSetupAction", "certificateAction", action);
		return page(browser, WIZARD);
	}

	private static Document page(Browser browser, String path) throws Exception {
		var response = browser.get(path);
		assertEquals(200, response.statusCode(), path);
		return Jsoup.parse(response.body());
	}

	private static String location(HttpResponse<String> response) {
		assertEquals(302, response.statusCode());
		return response.headers().firstValue("Location").orElseThrow();
	}

	private X509Certificate served() throws Exception {
		return TestCertificates.served(https.getLocalPort());
	}
}
