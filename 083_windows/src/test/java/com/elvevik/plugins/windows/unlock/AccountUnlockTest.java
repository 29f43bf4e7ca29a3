/*
 * Runs self-service account unlock end to end against a domain controller that is shared by the
 * class, started before all tests and stopped after them. A user is imported and then locked out
 * by repeated wrong passwords. The user proves who they are with a code mailed through the caught
 * SMTP server, and the unlock API then clears the lockout. After each test the Windows user
 * configuration is reset to a new default object.
 */
package com.elvevik.plugins.windows.unlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.windows.users.WindowsUserConfiguration;
import com.elvevik.plugins.windows.users.WindowsUsersTest;

import java.net.http.HttpResponse;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.activedirectory.DomainControllerStandIn;

@ProgramTest
class AccountUnlockTest {

	/**
	 * The uuid of the single optional authenticator that the unlock policy requires; the flow
	 * below expects it to mail a code.
	 */
	static final String EMAIL_CODE = "51358173-d5cb-4d34-9f7d-2bb1d38160ae";

	/**
	 * Catches the program's outgoing mail; the code is read from the first message sent to the
	 * user's address.
	 */
	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	static DomainControllerStandIn dc;

	@LocalServerPort
	int port;

	@Autowired
	SchedulerService scheduler;

	@Autowired
	UserService userService;

	@Autowired
	UsageService usageService;

	@BeforeAll
	static void startDomainController() throws Exception {
		// Port 0 lets the controller choose its own port, which is read later through dc.getPort.
		// lars.ad is in Staff, the group that configure imports.
		dc = DomainControllerStandIn.start(0, "example.test", "dc-admin-password");
		dc.addUser("lars.ad", "Lars Lund", "lars@example.test", "Lars-pass-1", "Staff");
	}

	@Autowired
	SingletonObjectDatabase<WindowsUserConfiguration> config;

	@Autowired
	TemplateService templateService;

	@AfterEach
	void forgetTheDomainController() {
		// Saving a fresh default configuration means the next test does not start out pointed at
		// dc.
		config.saveObject(templateService.newObject(WindowsUserConfiguration.class));
	}

	@AfterAll
	static void stopDomainController() throws Exception {
		dc.stop();
	}

	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	@Test
	void aLockedUserProvesThemselvesByAnEmailedCodeAndTheirAccountIsUnlocked() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		WindowsUsersTest.importUsers(dc, admin, scheduler, userService, "lars.ad");
		// The template text must match the pattern used below to pull the code out of the mail.
		admin.postJson("/app/api/objects/messageTemplates", "{\"uuid\":\"2c0ddaba-110a-4705-8174-32e4b4fe141d\","
				+ "\"subject\":\"Code\",\"htmlText\":\"<p>Your code is ${code}</p>\"}");
		// Turning off the cloud service keeps code delivery inside the program, where smtp can
		// catch it.
		admin.postJson("/app/api/objects/emailAuthenticationConfiguration", "{\"useCloudService\":false}");
		assertEquals(200, admin.postJson("/app/api/objects/accountUnlockPolicy", "{\"name\":\"Account Unlock Policy\","
				+ "\"optionalAuthenticators\":[{\"uuid\":\"" + EMAIL_CODE + "\"}],\"optionalRequired\":1}").statusCode());

		var lars = new Browser(port);
		// Each wrong sign-in is checked in dc, so LOCKOUT_THRESHOLD failures lock the account
		// there.
		for (int i = 0; i < DomainControllerStandIn.LOCKOUT_THRESHOLD; i++) {
			lars.signIn("lars.ad", "wrong-" + i);
		}
		assertTrue(dc.isLockedOut("lars.ad"));
		// Once the account is locked, even the right password gets the same message as a wrong
		// one.
		assertTrue(lars.signIn("lars.ad", "Lars-pass-1").body().contains("Bad username or password."), "locked out");
		assertFalse(lars.get("/app/api/windows/unlock").body().contains("\"success\":true"), "not proved yet");

		// The unlock count before the flow; exactly one more is expected after it.
		var unlocks = usageService.sumAnd(AccountUnlockEvent.RESOURCE_KEY);
		assertEquals("/app/ui/login", location(lars.get("/start-account-unlock")));
		// Posting only a username starts the policy's authentication; no password is asked for.
		assertEquals("/app/ui/email-authentication", location(lars.post("/app/ui/login", "username", "lars.ad")));
		lars.get("/app/ui/email-authentication");
		var m = Pattern.compile("Your code is (\\d+)").matcher(smtp.to("lars@example.test").get(0).getContent().toString());
		assertTrue(m.find());
		// A correct code leads to the unlock page, which holds the link to the unlock API.
		assertEquals("/app/ui/unlock-account", location(lars.post("/app/ui/email-authentication", "code", m.group(1))));
		assertTrue(lars.get("/app/ui/unlock-account").body().contains("/app/api/windows/unlock"));

		assertTrue(lars.get("/app/api/windows/unlock").body().contains("\"success\":true"));
		assertFalse(dc.isLockedOut("lars.ad"));
		assertEquals(unlocks + 1, usageService.sumAnd(AccountUnlockEvent.RESOURCE_KEY));
		assertTrue(admin.get("/app/api/objects/accountUnlock").body().contains("lars.ad"));
		// 302 is the redirect of a successful sign-in, so the lockout is gone and the old password
		// still works.
		assertEquals(302, new Browser(port).signIn("lars.ad", "Lars-pass-1").statusCode());
	}
}
