/*
 * Tests the external password change endpoint as a registered computer calls it. Each test imports
 * the directory's users through an admin session. It then registers a CredentialProvider with the
 * registration key read from ComputerConfiguration and posts signed forms to
 * /rpc/externalPasswordChange. The domain controller is started once for the class and stopped
 * after all tests. The Windows user configuration is reset after each test. Results are judged
 * from the JSON body text and from which password the domain controller accepts afterwards.
 */
package com.elvevik.plugins.winlogin.computers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.windows.users.WindowsUserConfiguration;
import com.elvevik.plugins.windows.users.WindowsUsersTest;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.activedirectory.DomainControllerStandIn;

/**
 * A password changed on a Windows computer, sent on by its Credential Provider with the
 * registration key, is checked against the rules or set in the directory.
 */
@ProgramTest
class ExternalPasswordChangeTest {

	static DomainControllerStandIn dc;

	@LocalServerPort
	int port;

	@Autowired
	SchedulerService scheduler;

	@Autowired
	UserService userService;

	@Autowired
	SingletonObjectDatabase<WindowsUserConfiguration> windowsConfig;

	@Autowired
	SingletonObjectDatabase<ComputerConfiguration> config;

	@Autowired
	TemplateService templateService;

	@Autowired
	ComputerService computers;

	@BeforeAll
	static void startDomainController() throws Exception {
		dc = DomainControllerStandIn.start(0, "example.test", "dc-admin-password");
		// Olga-pass-1 is the starting password; the first test checks it is still accepted after a
		// call with commit=false.
		dc.addUser("olga.ad", "Olga Ek", "olga@example.test", "Olga-pass-1", "Staff");
	}

	@AfterEach
	void forgetTheDomainController() {
		// Saving a freshly templated WindowsUserConfiguration drops the domain controller settings
		// importUsers stored, so each test must set them up again.
		windowsConfig.saveObject(templateService.newObject(WindowsUserConfiguration.class));
	}

	@AfterAll
	static void stopDomainController() throws Exception {
		dc.stop();
	}

	/**
	 * Points the program at the domain controller and imports its users.
	 */
	void importUsers() throws Exception {
		// The import runs in an administrator's signed-in session.
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		WindowsUsersTest.importUsers(dc, admin, scheduler, userService, "olga.ad");
	}

	@Test
	void aPasswordChangeWithTheRegistrationKeyIsCheckedOrSetInTheDirectory() throws Exception {
		importUsers();
		// This key is the registration key given to register, the secret form field the endpoint
		// compares, and the key folded into every signed header.
		var key = config.getObject(ComputerConfiguration.class).getComputerRegistrationPublicKey();
		var computer = new CredentialProvider(port, "WS-PASSWORD", key);
		computer.register(key);

		// A signed request with the wrong secret is refused in the body with message Forbidden;
		// only the body is checked, not the HTTP status.
		assertTrue(computer.send("/rpc/externalPasswordChange", "secret", "not-the-key", "commit", "true", "username", "olga.ad",
				"password", "Olga-pass-2", "administrative", "false").body().contains("\"message\":\"Forbidden\""));
		// commit=false only checks the new password against the rules: success is reported, but
		// the directory keeps the old password, as the next line confirms.
		assertTrue(computer.send("/rpc/externalPasswordChange", "secret", key, "commit", "false", "username", "olga.ad",
				"password", "Olga-pass-2", "administrative", "false").body().contains("\"success\":true"));
		assertTrue(dc.checkPassword("olga.ad", "Olga-pass-1"), "only checked");
		// An empty password breaks the rules and is reported as success false.
		assertTrue(computer.send("/rpc/externalPasswordChange", "secret", key, "commit", "false", "username", "olga.ad",
				"password", "", "administrative", "false").body().contains("\"success\":false"), "against the rules");

		// commit=true sets the password in the directory, after which the domain controller
		// accepts Olga-pass-2.
		assertTrue(computer.send("/rpc/externalPasswordChange", "secret", key, "commit", "true", "username", "olga.ad",
				"password", "Olga-pass-2", "administrative", "false").body().contains("\"success\":true"));
		assertTrue(dc.checkPassword("olga.ad", "Olga-pass-2"));
		assertFalse(computer.send("/rpc/externalPasswordChange", "secret", key, "commit", "true", "username", "nobody.ad",
				"password", "x", "administrative", "false").body().contains("\"success\":true"), "no such user");
		// A plain Browser post carries the right secret but no X-Computer-Authorization header, so
		// the server answers 401 and the password stays Olga-pass-2, as the last assertion checks.
		assertEquals(401, new Browser(port).post("/rpc/externalPasswordChange", "secret", key, "commit", "true", "username", "olga.ad",
				"password", "Olga-pass-3", "administrative", "false").statusCode(), "the registration key alone, unsigned");
		assertTrue(dc.checkPassword("olga.ad", "Olga-pass-2"));
	}

	@Test
	void anActiveDirectoryUserIsNotAssignedToAComputer() throws Exception {
		importUsers();
		var key = config.getObject(ComputerConfiguration.class).getComputerRegistrationPublicKey();
		var pc = new CredentialProvider(port, "WS-OLGA", key);
		pc.register(key);
		// register stored the computer id from its response, so the server-side computer can be
		// loaded and changed directly through ComputerService.
		var computer = computers.getComputerById(pc.id);
		computer.getUsers().add(userService.getUser("olga.ad"));
		// saveOrUpdate refuses a user imported from the directory with an ObjectException whose
		// message uses the user's display name.
		var refused = assertThrows(ObjectException.class, () -> computers.saveOrUpdate(computer));
		assertEquals("Olga Ek is an Active Directory user and cannot be assigned to a computer.", refused.getMessage());
	}
}
