/*
 * Drives the computer API as a CredentialProvider client, and checks ComputerService directly. The
 * first test registers a computer and verifies the registration signature. It then assigns a user
 * to the computer and to the Remote Desktop role, and reads the user back through signed requests.
 * The second races two saves to show that new ids differ. The third checks that a wrong
 * registration key, a missing signature and a foreign key are each refused with 401.
 */
package com.elvevik.plugins.winlogin.computers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.winlogin.credsprovider.CredentialProviderServiceImpl;
import com.sshtools.common.util.ByteArrayWriter;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * A Windows computer, as the Credential Provider on it does: registers with the registration key,
 * then signs each request with its own Ed25519 key and checks the server's signed reply.
 */
@ProgramTest
class ComputerRegistrationTest {

	@LocalServerPort
	int port;

	@Autowired
	SingletonObjectDatabase<ComputerConfiguration> config;

	@Autowired
	ComputerService computers;

	@Autowired
	RoleService roleService;

	/**
	 * Read from the stored ComputerConfiguration on each call rather than kept in a field.
	 */
	String registrationKey() {
		return config.getObject(ComputerConfiguration.class).getComputerRegistrationPublicKey();
	}

	@Test
	void aComputerRegistersWithTheRegistrationKeyAndASignedUserListComesBack() throws Exception {
		var pc = new CredentialProvider(port, "WS-ANNA", registrationKey());
		var res = pc.register(registrationKey());
		assertEquals(200, res.statusCode(), res.body());
		var status = CredentialProvider.JSON.readTree(res.body());
		// Ids start above 100000, so a first computer would be 100001.
		assertTrue(pc.id > 100000, "numbered from 100001");
		// Rebuilds the signed bytes in the server's order: three length-prefixed SSH strings, then
		// the id as an unsigned 64-bit integer. A different order or field makes verify fail.
		try (var signed = new ByteArrayWriter()) {
			signed.writeString(pc.name);
			signed.writeString(pc.publicKey);
			signed.writeString(registrationKey());
			signed.writeUINT64(pc.id);
			// The message field holds the Base64 signature, which is verified with the
			// registration public key.
			assertTrue(CredentialProvider.verify(registrationKey(), signed.toByteArray(), Base64.getDecoder().decode(status.get("message").asText())),
					"the registration is signed with the registration key");
		}

		// The user database with the lowest weight creates the test user, so that database has to
		// support createUser.
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		var anna = db.createUser("anna.pc", "Anna", "", "anna-pw".toCharArray(), false);
		var computer = computers.getComputerById(pc.id);
		// The user must be assigned to the computer; role membership alone is not enough to be
		// listed.
		computer.getUsers().add(anna);
		computers.saveOrUpdate(computer);
		var rdp = roleService.getRoleByUUID(CredentialProviderServiceImpl.REMOTE_DESKTOP_ROLE_UUID);
		rdp.getUsers().add(anna);
		roleService.saveOrUpdate(rdp);

		var users = pc.get("/app/api/computers/users");
		assertTrue(users.get("success").asBoolean());
		assertEquals("anna.pc", users.at("/resources/0/username").asText());
		// The only policy listed comes from the Remote Desktop Users role that anna.pc was added
		// to.
		assertEquals("windows.remoteDesktopUser", users.at("/resources/0/policies").asText(), "from the Remote Desktop Users role");
		assertEquals("Anna", pc.get("/app/api/computers/user/anna.pc").at("/resources/0/name").asText());
		// admin exists but is not assigned to this computer, so the lookup fails with the message
		// Unassigned.
		var notAssigned = pc.get("/app/api/computers/user/admin");
		assertFalse(notAssigned.get("success").asBoolean());
		assertEquals("Unassigned", notAssigned.get("message").asText());

		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertTrue(admin.get("/app/api/objects/computers").body().contains("\"name\":\"WS-ANNA\""));
		assertTrue(admin.get("/app/ui/search/computers").headers().firstValue("Location").orElse("").endsWith("/app/ui/dashboard"),
				"the computers page (with the registration key) waits for the licence");
	}

	@Test
	void twoNewComputersSavedAtOnceGetDifferentIds() throws Exception {
		// A barrier of two makes each save wait in setComputerId until the other has chosen an id
		// too, so both choose before either is stored. If saves run one after another, the wait
		// times out after two seconds.
		var idChosen = new CyclicBarrier(2);
		class SlowComputer extends Computer {
			@Override
			public void setComputerId(Long computerId) {
				super.setComputerId(computerId);
				try {
					// A timeout or broken barrier is ignored, so that saves which run one after
					// another still complete.
					idChosen.await(2, TimeUnit.SECONDS); // both saves have chosen an id, unless one waits for the other
				} catch (Exception e) {
				}
			}
		}
		var a = new SlowComputer();
		a.setName("WS-RACE-A");
		var b = new SlowComputer();
		b.setName("WS-RACE-B");
		// One save runs on another thread and the other on this one, so that they overlap.
		var other = new Thread(() -> computers.saveOrUpdate(a));
		other.start();
		computers.saveOrUpdate(b);
		other.join();
		assertNotEquals(a.getComputerId(), b.getComputerId());
		// Deleting both keeps the race computers out of other tests' listings.
		computers.deleteObject(a);
		computers.deleteObject(b);
	}

	@Test
	void anUnsignedOrForgedRequestAndAWrongRegistrationKeyAreRefused() throws Exception {
		var pc = new CredentialProvider(port, "WS-BERIT", registrationKey());
		// Replacing the key's first two characters gives a different registration key, which is
		// refused; the correct key is used next.
		assertEquals(401, pc.register("00" + registrationKey().substring(2)).statusCode());
		pc.register(registrationKey());

		assertEquals(401, new Browser(port).get("/app/api/computers/users").statusCode(), "unsigned");
		// Signed with a freshly generated Ed25519 key rather than the computer's registered one,
		// so the signature does not verify.
		var forged = pc.authorization(new byte[16], new Ed25519PrivateKeyParameters(new SecureRandom()));
		assertEquals(401, new Browser(port).get("/app/api/computers/users", "X-Computer-Authorization", forged).statusCode(),
				"signed with another key");
	}
}
