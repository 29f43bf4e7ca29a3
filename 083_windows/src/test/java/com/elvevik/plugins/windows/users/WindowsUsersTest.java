/*
 * Tests importing Active Directory users from a domain controller shared by the class, which holds
 * users in the groups Staff, Admins and Other. configure posts an SSH connection that imports only
 * Staff. importUsers then nudges ImportUsersJob until a named user appears, and AccountUnlockTest
 * reuses both helpers. One test signs users in and changes a password in the directory. The other
 * runs the import through the task API and checks that a task not allowed to run on demand is
 * refused.
 */
package com.elvevik.plugins.windows.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.user.UserService;

import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.activedirectory.DomainControllerStandIn;

@ProgramTest
public class WindowsUsersTest {

	static DomainControllerStandIn dc;

	@LocalServerPort
	int port;

	@Autowired
	SchedulerService scheduler;

	@Autowired
	UserService userService;

	@BeforeAll
	static void startDomainController() throws Exception {
		dc = DomainControllerStandIn.start(0, "example.test", "dc-admin-password");
		dc.addUser("dana.ad", "Dana Dahl", "dana@example.test", "Dana-pass-1", "Staff");
		// erik.ad belongs to two groups including Staff and must still be imported; frida.ad is
		// only in Other and must stay out.
		dc.addUser("erik.ad", "Erik Eng", "erik@example.test", "Erik-pass-1", "Staff", "Admins");
		dc.addUser("frida.ad", "Frida Fos", "frida@example.test", "Frida-pass-1", "Other");
	}

	@Autowired
	SingletonObjectDatabase<WindowsUserConfiguration> config;

	@Autowired
	TemplateService templateService;

	@AfterEach
	void forgetTheDomainController() {
		// Restores the default configuration so that no later test keeps importing from dc.
		config.saveObject(templateService.newObject(WindowsUserConfiguration.class));
	}

	@AfterAll
	static void stopDomainController() throws Exception {
		dc.stop();
	}

	/**
	 * Points the program at the domain controller (its group Staff) and runs the import job until
	 * the user is imported.
	 */
	public static void importUsers(DomainControllerStandIn dc, Browser admin, SchedulerService scheduler, UserService userService,
			String username) throws Exception {
		configure(dc, admin);
		// a run already going (scheduled, or with an earlier configuration) makes runNow a no-op: ask again
		for (int i = 0; i < 300 && !imported(userService, username); i++) {
			// The job is asked again every 30 rounds, about every three seconds given the 100 ms
			// sleep. After 300 rounds, about 30 seconds, the method returns without failing, and
			// callers check the result themselves.
			if (i % 30 == 0) {
				scheduler.runNow((ScheduledTask) new ImportUsersJob());
			}
			Thread.sleep(100);
		}
	}

	static void configure(DomainControllerStandIn dc, Browser admin) throws Exception {
		var saved = admin.postJson("/app/api/objects/windowsUserConfiguration", "{\"connectorType\":\"SSH\",\"hostname\":\"127.0.0.1\","
				+ "\"port\":" + dc.getPort() + ",\"username\":\"Administrator\",\"password\":\"dc-admin-password\","
				+ "\"domainController\":\"dc1.example.test\",\"importGroups\":[\"Staff\"]}");
		// Passing the body as the failure message shows why a save was refused.
		assertEquals(200, saved.statusCode(), saved.body());
	}

	public static boolean imported(UserService userService, String username) {
		// Scans the users of every user database, matching only a WindowsUser whose username is
		// exactly equal, case included.
		return StreamSupport.stream(userService.allObjects().spliterator(), false)
				.anyMatch(u -> u instanceof WindowsUser && u.getUsername().equals(username));
	}

	@Test
	void membersOfTheImportGroupsAreImportedAndSignInWithTheirDirectoryPasswords() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		importUsers(dc, admin, scheduler, userService, "erik.ad");

		var listed = admin.get("/app/api/objects/windowsUser").body();
		// dana.ad is only in Staff; Erik is found by his distinguished name, which comes from the
		// directory.
		assertTrue(listed.contains("\"username\":\"dana.ad\"") && listed.contains("CN=Erik Eng,CN=Users,DC=example,DC=test"), listed);
		assertFalse(listed.contains("frida.ad"), listed);

		var dana = new Browser(port);
		// A wrong password is checked against the directory and refused with the program's usual
		// message.
		assertTrue(dana.signIn("dana.ad", "not-her-password").body().contains("Bad username or password."));
		assertEquals(302, dana.signIn("dana.ad", "Dana-pass-1").statusCode());
		assertTrue(dana.get("/app/ui/about").body().contains("<span id=\"username\">dana.ad</span>"));

		// The new password is checked in dc itself, not only in the program.
		var changed = dana.post("/app/ui/change-password", "currentPassword", "Dana-pass-1", "password", "Dana-pass-2",
				"confirmPassword", "Dana-pass-2");
		assertEquals(200, changed.statusCode());
		assertTrue(dc.checkPassword("dana.ad", "Dana-pass-2"));
		// The DOMAIN\name form matches through the netbios name that was imported with the user.
		assertEquals(302, new Browser(port).signIn("EXAMPLE\\dana.ad", "Dana-pass-2").statusCode());
	}

	@Test
	void anAdministratorRunsTheImportNowWhereItsConfigurationAllows() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		dc.addUser("gunn.ad", "Gunn Gran", "gunn@example.test", "Gunn-pass-1", "Staff");
		configure(dc, admin);
		// A task that is not allowed to run on demand answers 403, while the import task answers
		// 200 below.
		assertEquals(403, admin.post("/app/api/tasks/renewalsNotificationJob/run").statusCode());
		// The same retry as importUsers, but through the task API, and each request must be
		// accepted.
		for (int i = 0; i < 300 && !imported(userService, "gunn.ad"); i++) {
			if (i % 30 == 0) {
				assertEquals(200, admin.post("/app/api/tasks/importUsersJob/run").statusCode());
			}
			Thread.sleep(100);
		}
		assertTrue(imported(userService, "gunn.ad"));
	}
}
