/*
 * Exercises the Windows desktop login endpoints and the web pages around them. Every test has a
 * freshly registered CredentialProvider, and the page tests add admin Browser sessions. Signed
 * calls go through pc.send or pc.get, the latter also checking the server's signature on the
 * reply. pc.open reads pages in the same cookie session. Tests that add an authentication policy
 * delete it in a finally block, so later tests see the default policies again.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.LoginAuthenticationPolicy;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.role.RoleService;
import com.elvevik.plugins.authentication.email.EmailAuthenticationProvider;
import com.elvevik.plugins.windows.WinloginServiceImpl;
import com.elvevik.plugins.winlogin.WindowsLoginPolicy;
import com.elvevik.plugins.winlogin.computers.ComputerConfiguration;
import com.elvevik.plugins.winlogin.computers.CredentialProvider;
import com.elvevik.utils.Curve25519Utils;

import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The desktop login of the Windows Credential Provider and what the web application shows of it.
 * The installation has no licence, so feature "Windows Credential Provider" is off: the login
 * setup, the download alert and page and the login chart are tried from behind it.
 */
@ProgramTest
class WinloginTest {

	@LocalServerPort
	int port;

	@Autowired
	SingletonObjectDatabase<ComputerConfiguration> config;

	@Autowired
	RoleService roleService;

	@Autowired
	AuthenticationPolicyService policyService;

	@Autowired
	TenantAwareObjectDatabase<AuthenticationPolicy> policies;

	@Autowired
	WindowsCredentialProviderDownload downloadAlert;

	@Autowired
	AuthenticationService authenticationService;

	CredentialProvider pc;

	@BeforeEach
	void registerAComputer() throws Exception {
		// Each test registers a new computer named WS-DESK with the stored registration key; a
		// status other than 200 stops the test before any signed call.
		var key = config.getObject(ComputerConfiguration.class).getComputerRegistrationPublicKey();
		pc = new CredentialProvider(port, "WS-DESK", key);
		assertEquals(200, pc.register(key).statusCode());
	}

	@Test
	void theDesktopLoginStartsWithACurve25519KeyAndItsSetupIsRefusedWhileUnlicensed() throws Exception {
		// The client does not follow redirects, so the start call's 302 and its Location header
		// can be checked directly.
		var started = pc.send("/app/api/winlogin/start");
		assertEquals(302, started.statusCode());
		assertTrue(started.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/windows-start-login"));
		// The start page, read in the same cookie session, holds the server's public value as
		// Base64 in the input with id e; 32 bytes is the size of an X25519 public value.
		var e = Base64.getDecoder().decode(Jsoup.parse(pc.open("/app/ui/windows-start-login").body()).getElementById("e").val());
		assertEquals(32, e.length);

		// The client side of the exchange: a random 32-byte scalar gives the public value f, and
		// the scalar times e gives the shared secret that encrypts the admin password.
		var privateKey = new byte[32];
		new SecureRandom().nextBytes(privateKey);
		var f = new byte[32];
		X25519.scalarMultBase(privateKey, 0, f, 0);
		var secret = new byte[32];
		X25519.scalarMult(privateKey, 0, e, 0, secret, 0);
		// f is sent so the server can derive the same secret. With the feature off, setup answers
		// success false with an empty message.
		var setup = pc.send("/app/api/winlogin/setup", "scheme", "winlogin", "domain", "WS-DESK", "username", "admin",
				"password", Curve25519Utils.encrypt(secret, ProgramTest.ADMIN_PASSWORD, "password"), "deviceId", "desk-1",
				"f", Base64.getEncoder().encodeToString(f));
		assertEquals("{\"success\":false,\"message\":\"\"}", setup.body(), "feature Windows Credential Provider is off");
	}

	@Test
	void anAccountIsVerifiedAndTheTwoFactorPromptIsNotRequiredWhileDesktop2faIsOff() throws Exception {
		// get fails the test unless the status is 200 and the reply is signed with the
		// registration key, so these calls also check reply signing.
		var known = pc.get("/app/api/winlogin/verify/admin");
		assertTrue(known.get("success").asBoolean());
		assertTrue(known.get("resource").asBoolean());
		assertFalse(pc.get("/app/api/winlogin/verify/nobody.here").get("success").asBoolean());

		// The status call returns loginStatus 3 both for a known user with a part parameter and
		// for an unknown one, and echoes the username in resource.
		var status = pc.get("/app/api/winlogin/v4/mfa/WS-DESK/admin/winlogin?part=x");
		assertFalse(status.get("success").asBoolean());
		assertEquals(3, status.get("loginStatus").asInt());
		assertEquals("admin", status.at("/resource/username").asText());
		// Without the computer segment, the first segment after mfa is taken as the username, as
		// the echoed value shows.
		var unknown = pc.get("/app/api/winlogin/v4/mfa/nobody.here/winlogin");
		assertEquals(3, unknown.get("loginStatus").asInt());
		assertEquals("nobody.here", unknown.at("/resource/username").asText());
	}

	@Test
	void eachTenantHasTheWindowsRolesAndNoDefaultPoliciesWhileUnlicensed() {
		// Both Windows roles exist with their permissions even without the licence, whereas the
		// default Windows login and RDP policies are not created.
		assertTrue(roleService.getRoleByUUID(CredentialProviderServiceImpl.LOCAL_ADMINS_ROLE_UUID).getPermissions()
				.contains(CredentialProviderServiceImpl.LOCAL_ADMINISTRATION));
		assertTrue(roleService.getRoleByUUID(CredentialProviderServiceImpl.REMOTE_DESKTOP_ROLE_UUID).getPermissions()
				.contains(CredentialProviderServiceImpl.REMOTE_DESKTOP_USER));
		assertFalse(policyService.hasPolicy("windowsLoginPolicy"));
		assertFalse(policyService.hasPolicy("windowsRdpPolicy"));
	}

	@Test
	void theWindowsLoginPolicyHoldsForTheWindowsRoleSoAdminStillGivesTheirPassword() throws Exception {
		// The policy gets the Windows role and a weight of 999999. Admin is still asked for
		// username and password, and a wrong password still fails.
		var policy = new WindowsLoginPolicy();
		policy.setName("Windows Login Policy");
		policy.getRoles().add(roleService.getRoleByUUID(WinloginServiceImpl.WINDOWS_ROLE_UUID));
		policy.setWeight(999999);
		policyService.saveOrUpdate(policy);
		try {
			assertTrue(new Browser(port).post("/app/ui/login", "username", "admin").body()
					.contains("Please enter your username and password."));
			assertTrue(new Browser(port).signIn("admin", "wrong").body().contains("Bad username or password."));
		} finally {
			// Deleted in finally so a failed assertion does not leave the policy in place for
			// later tests.
			policies.delete(policy);
		}
	}

	@Test
	void theCompletionPageWithoutTheDesktopKeyExchangeLeavesTheCredentialsBlank() throws Exception {
		// A policy that adds an e-mailed code after the password leaves admin's sign-in part way,
		// which is the state in which the completion page is opened.
		var policy = new LoginAuthenticationPolicy();
		policy.setName("Password and e-mailed code");
		policy.getRequiredAuthenticators().add(authenticationService.getAuthenticationModule(EmailAuthenticationProvider.AUTHENTICATOR_UUID));
		policyService.saveOrUpdate(policy);
		try {
			var browser = new Browser(port);
			browser.signIn("admin", ProgramTest.ADMIN_PASSWORD); // the sign-in waits for the code, its password kept
			var page = browser.get("/app/ui/windows-complete-login");
			assertEquals(200, page.statusCode());
			// With no desktop key exchange in this session, the password field is rendered empty.
			assertEquals("", Jsoup.parse(page.body()).getElementById("password").val());
		} finally {
			policies.delete(policy);
		}
	}

	@Test
	void theLoginHistoryGivesHourlyCountsForSevenDays() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// 168 entries are one per hour over seven days (7 × 24); the first count is 0 since no
		// logins were recorded. The name users gives success false.
		var history = CredentialProvider.JSON.readTree(admin.get("/app/api/windows/loginHistory/windowsRdpPolicy").body());
		assertTrue(history.get("success").asBoolean());
		assertEquals(168, history.get("resource").size());
		assertEquals(0, history.at("/resource/0/value").asLong());
		assertFalse(CredentialProvider.JSON.readTree(admin.get("/app/api/windows/loginHistory/users").body()).get("success").asBoolean());
	}

	@Test
	void theCredentialProvidersBrowserGetsAWayBackToWindows() throws Exception {
		// Only a request with the Credential Provider's wizard User-Agent gets a single exit link
		// in #actions. An ordinary browser's login page has none, and the exit page itself answers
		// 200 to anyone.
		var page = new Browser(port).get("/app/ui/login", "User-Agent", "CredentialsWizard/4.0");
		assertTrue(Jsoup.parse(page.body()).select("#actions a[href=/app/ui/windows-exit]").size() == 1);
		assertFalse(new Browser(port).get("/app/ui/login").body().contains("windows-exit"));
		assertEquals(200, new Browser(port).get("/app/ui/windows-exit").statusCode());
	}

	@Test
	void administratorsGetTheDownloadWidgetButTheAlertChartAndPageWaitForTheLicence() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var dashboard = Jsoup.parse(admin.get("/app/ui/dashboard").body());
		// The download button shows on the dashboard, but the login chart is absent, the download
		// alert raises nothing, and the download page redirects to the dashboard.
		assertNotNull(dashboard.getElementById("downloadButton"));
		assertNull(dashboard.getElementById("windowsLoginChart"));
		assertTrue(downloadAlert.query().isEmpty());
		// orElse("") makes a missing Location fail the endsWith check instead of throwing.
		assertTrue(admin.get("/app/ui/download-credentials-provider").headers().firstValue("Location").orElse("").endsWith("/app/ui/dashboard"));
	}
}
