package com.elvevik.plugins.certificates.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.wizards.WizardForms;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardService;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.certificates.CSREntity;
import com.elvevik.plugins.certificates.CertificateService;
import com.elvevik.plugins.certificates.HttpsConnector;
import com.elvevik.plugins.certificates.KeyType;
import com.elvevik.plugins.certificates.Keyring;
import com.elvevik.plugins.certificates.TestCertificates;
import com.elvevik.plugins.certificates.setup.CertificateSetupAction.Action;

import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

/**
 * The certificate wizard. Its page is locked while the installation has no licence, so its jobs are
 * driven through the wizard bean as the wizard page drives them: each "next" binds the posted form
 * and hands it to the step, "finish" runs every step's finish; one session holds the run.
 */
@ProgramTest
class CertificateSetupWizardTest {

	static final String WIZARD = "/app/ui/wizards/certificateSetup";
	static final String COMPLETE = "/app/ui/certificate-setup-complete";
	static final String HOST = "wizard-host.example.test";

	@LocalServerPort
	int port;

	@Autowired
	WizardService wizardService;

	@Autowired
	RequestFilter requestFilter;

	@Autowired
	PageCache pageCache;

	@Autowired
	CertificateService certificateService;

	@Autowired
	HttpsConnector https;

	@Autowired
	Keyring keyring;

	MockHttpSession session = new MockHttpSession();

	@Test
	void wizardPageIsLockedWhileUnlicensed() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var home = "/app/ui/" + pageCache.resolvePage(pageCache.getHomeClass()).getUri();
		assertTrue(location(browser.get(WIZARD)).endsWith(home));
		var landed = browser.get(home);
		assertEquals(200, landed.statusCode());
		assertTrue(Jsoup.parse(landed.body()).getElementById("feedback").text().contains("This installation has no licence."));
		// The completion page is not locked; without a finished run it sends the user to the wizard.
		assertTrue(location(browser.get(COMPLETE)).endsWith(WIZARD));
	}

	@Test
	void selfSignedCertificateOfTheSubjectNameIsInstalledAndServed() throws Exception {
		next(choose(Action.SELF_SIGNED, CertificateSubjectNameSection.class), subjectName("wizard.example.test"));
		finish();

		var subject = certificateService.systemCertificate().getSubjectName();
		assertEquals("wizard.example.test", subject.getCommonName());
		assertEquals("Example", subject.getOrganization());
		assertEquals("NO", subject.getCountry());
		assertTrue(served().getSubjectX500Principal().getName().contains("CN=wizard.example.test"));
	}

	@Test
	void requestIsMadeAndItsSignedCertificateUploaded() throws Exception {
		// A blank common name becomes the host the request was made to.
		next(choose(Action.GENERATE_CSR, CertificateSubjectNameSection.class), subjectName(""));
		var csr = finish().getObject(CSREntity.class).getCsr();
		assertTrue(csr.startsWith("-----BEGIN CERTIFICATE REQUEST-----"), csr);

		session = new MockHttpSession();
		var ca = TestCertificates.ca("CN=Wizard Test CA");
		var signed = TestCertificates.signRequest(ca, csr);
		next(choose(Action.UPLOAD_CERTIFICATE, CertificateUploadSection.class), upload(CertificateUploadAction.RESOURCE_KEY,
				Map.of("certificate", TestCertificates.pem(signed), "caBundle", TestCertificates.pem(ca.certificate()))));
		finish();

		assertEquals(HOST, certificateService.systemCertificate().getSubjectName().getCommonName());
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
		next(choose(Action.IMPORT_PEM, CertificateImportSection.class), upload(CertificateImportAction.RESOURCE_KEY,
				Map.of("privateKey", TestCertificates.encryptedPem(keys.getPrivate(), "sesame"), "certificate",
						TestCertificates.pem(certificate), "caBundle", TestCertificates.pem(ca.certificate())),
				"passphrase", "sesame"));
		finish();

		assertEquals(certificate, served());
		assertEquals(keys.getPrivate(), keyring.find(KeyType.PRIVATE_KEY).orElseThrow().key());
	}

	@Test
	void keyOfAnotherCertificateIsRefusedAndNothingChanges() throws Exception {
		var ca = TestCertificates.ca("CN=Mismatch Test CA");
		var certificate = TestCertificates.issue(ca, "CN=mismatch.example.test", TestCertificates.keys().getPublic(),
				Duration.ofDays(200));
		var before = served();
		next(choose(Action.IMPORT_PEM, CertificateImportSection.class), upload(CertificateImportAction.RESOURCE_KEY,
				Map.of("privateKey", TestCertificates.pem(TestCertificates.keys().getPrivate()), "certificate",
						TestCertificates.pem(certificate), "caBundle", TestCertificates.pem(ca.certificate()))));

		var refused = assertThrows(IllegalStateException.class, this::finish);
		assertTrue(refused.getMessage().contains("The certificate is not the one of the private key"), refused.getMessage());
		assertEquals(before, served());
	}

	/**
	 * Chooses the action on the action step; gives the step the choice put next in the run.
	 */
	private <T extends WizardSection> T choose(Action action, Class<T> step) throws Exception {
		var state = run(null, s -> {
		});
		var chooser = state.getSections().stream().filter(CertificateSetupActionSection.class::isInstance).findFirst()
				.orElseThrow();
		next(chooser, form(new MockHttpServletRequest(), CertificateSetupAction.RESOURCE_KEY, "certificateAction",
				action.name()));
		return assertInstanceOf(step, state.getSections().get(state.getSections().indexOf(chooser) + 1));
	}

	/**
	 * As the wizard page on "next": the posted object bound over the one the step holds, and handed
	 * to the step.
	 */
	private void next(WizardSection step, MockHttpServletRequest request) throws Exception {
		run(request, state -> step.validateAndSave(WizardForms.bind(request.getParameter(WizardForms.OBJECT_RESOURCE_KEY),
				state.getObject(step), request), state));
	}

	/**
	 * As the wizard page on "finish": every step's finish, in order.
	 */
	private WizardState finish() throws Exception {
		return run(null, state -> state.getSections().forEach(step -> step.finish(state)));
	}

	/**
	 * The job done on the run of the session, inside a request to the wizard as the program serves
	 * it.
	 */
	private WizardState run(MockHttpServletRequest request, Consumer<WizardState> job) throws Exception {
		var r = request == null ? form(new MockHttpServletRequest(), null) : request;
		var wizard = wizardService.getWizard(CertificateSetupWizard.RESOURCE_KEY);
		var state = new WizardState[1];
		requestFilter.doFilter(r, new MockHttpServletResponse(), (req, res) -> {
			state[0] = wizard.getState(r);
			job.accept(state[0]);
		});
		return state[0];
	}

	private MockHttpServletRequest form(MockHttpServletRequest request, String objectKey, String... nameValues) {
		request.setMethod("POST");
		request.setRequestURI(WIZARD);
		request.setServerName(HOST);
		request.setSession(session);
		if (objectKey != null) {
			request.setParameter(WizardForms.OBJECT_RESOURCE_KEY, objectKey);
		}
		for (int i = 0; i < nameValues.length; i += 2) {
			request.setParameter(nameValues[i], nameValues[i + 1]);
		}
		return request;
	}

	private MockHttpServletRequest subjectName(String commonName) {
		return form(new MockHttpServletRequest(), "x500Name", "commonName", commonName, "organizationalUnit", "Ops",
				"organization", "Example", "locality", "Oslo", "state", "Oslo", "country", "NO");
	}

	/**
	 * A multipart form: the fields, and each file under its field name.
	 */
	private MockHttpServletRequest upload(String objectKey, Map<String, byte[]> files, String... nameValues) {
		var request = form(new MockMultipartHttpServletRequest(), objectKey, nameValues);
		files.forEach((name, content) -> request.addPart(new MockPart(name, name, content, MediaType.APPLICATION_OCTET_STREAM)));
		return request;
	}

	private static String location(HttpResponse<String> response) {
		assertEquals(302, response.statusCode());
		return response.headers().firstValue("Location").orElseThrow();
	}

	private X509Certificate served() throws Exception {
		return TestCertificates.served(https.getLocalPort());
	}
}
