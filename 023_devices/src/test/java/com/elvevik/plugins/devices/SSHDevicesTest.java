/*
 * Runs each test against the program's own SSH server, which listen binds on a fresh local port
 * before each test. Devices are saved as admin through the objects API, so the service's
 * encryption applies. The tests open clients through SSHDeviceService.createClient by password, by
 * key, by key falling back to password, and with a wrong password. They also check that the first
 * host key seen is stored and that a different stored key makes a verified connection fail. The
 * last test drives the shell commands over such a client.
 */
package com.elvevik.plugins.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.keys.AuthorizedKeyService;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;

import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Devices pointing at the program's own SSH server: connections by password or key with the host
 * key kept and checked, and the device commands of the shell.
 */
@ProgramTest
class SSHDevicesTest {

	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	SSHDeviceService devices;

	@Autowired
	AuthorizedKeyService keys;

	@Autowired
	TenantService tenants;

	int sshPort;

	@BeforeEach
	void listen() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed at once so the SSH interface
		// can bind it.
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var iface = new SSHInterface();
		iface.setName("Devices test");
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(sshPort);
		interfaces.saveOrUpdate(iface);
	}

	/**
	 * Posts the common fields plus the given JSON fragment, which must be one or more
	 * already-quoted fields. It then reads the UUID from resource.uuid in the answer and reloads
	 * the device from the service.
	 */
	SSHClientDevice saveDevice(String name, String json) throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/sshClientDevice", "{\"name\":\"" + name
				+ "\",\"hostToConnect\":\"127.0.0.1\",\"portToConnect\":" + sshPort + ",\"username\":\"admin\"," + json + "}");
		assertEquals(200, saved.statusCode(), saved.body());
		var uuid = new ObjectMapper().readTree(saved.body()).at("/resource/uuid").asText();
		return (SSHClientDevice) devices.getObjectByUUID(uuid);
	}

	@Test
	void deviceConnectsByPasswordAndItsHostKeyIsKeptAndChecked() throws Exception {
		var device = saveDevice("self", "\"password\":\"" + ProgramTest.ADMIN_PASSWORD + "\"");
		// The reloaded password starts with the encrypted-text prefix, showing that saveOrUpdate
		// encrypted it.
		assertTrue(device.getPassword().startsWith("!ENC!"));

		try (var client = devices.createClient(device, true)) {
			assertTrue(client.isAuthenticated());
			assertTrue(client.executeCommand("devices").contains("self"));
		}
		// The host key is read from a fresh load, so this checks that it was saved and not just
		// set on the object in memory.
		assertNotNull(devices.getObjectByUUID(device.getUuid()).getHostKey());

		// A newly generated key cannot match the server's key, so the connect throws SshException
		// with verification on and still signs in with it off.
		device.setHostKey(SshKeyUtils.getOpenSSHFormattedKey(SshKeyPairGenerator.generateKeyPair("ed25519").getPublicKey()));
		devices.saveOrUpdate(device);
		assertThrows(SshException.class, () -> devices.createClient(device, true));
		try (var client = devices.createClient(device, false)) {
			assertTrue(client.isAuthenticated());
		}
	}

	@Test
	void deviceConnectsByKeyOrElsePasswordAndAWrongPasswordIsRefused() throws Exception {
		var pair = SshKeyPairGenerator.generateKeyPair("ed25519");
		// Authorizes the public key for the admin user, who is looked up as the system.
		keys.importAuthorizedKey(pair.getPublicKey(), "device key", tenants.asSystem(
				() -> com.elvevik.api.app.App.bean(com.elvevik.api.user.UserService.class).getUser("admin")));
		// The key is written with the passphrase secret and JSON-encoded by ObjectMapper, so its
		// line breaks survive in the request body.
		var privateKey = new ObjectMapper().writeValueAsString(SshKeyUtils.getFormattedKey(pair, "secret"));
		var device = saveDevice("keyed", "\"privateKey\":" + privateKey + ",\"passphrase\":\"secret\"");
		try (var client = devices.createClient(device, true)) {
			assertTrue(client.isAuthenticated());
		}

		// This key is not authorized, so sign-in can succeed only through the password saved
		// alongside it.
		var unknownKey = new ObjectMapper().writeValueAsString(
				SshKeyUtils.getFormattedKey(SshKeyPairGenerator.generateKeyPair("ed25519"), ""));
		var fallsBack = saveDevice("falls-back", "\"privateKey\":" + unknownKey + ",\"password\":\""
				+ ProgramTest.ADMIN_PASSWORD + "\"");
		try (var client = devices.createClient(fallsBack, true)) {
			assertTrue(client.isAuthenticated());
		}

		var wrong = saveDevice("wrong", "\"password\":\"not-the-password\"");
		// A refused password shows up as IOException.
		assertThrows(java.io.IOException.class, () -> devices.createClient(wrong, true));
	}

	@Test
	void shellCommandsCreateListAndAssignDevices() throws Exception {
		var device = saveDevice("shell", "\"password\":\"" + ProgramTest.ADMIN_PASSWORD + "\"");
		try (var client = devices.createClient(device, true)) {
			// The :2200 target checks the user, host and port split; create-device bad has no
			// target, so the reply is the usage text.
			assertTrue(client.executeCommand("create-device web1 root@10.0.0.5:2200 pw").contains("Created device web1"));
			assertTrue(client.executeCommand("devices").contains("10.0.0.5:2200"));
			assertTrue(client.executeCommand("assign-device-user web1 admin").contains("Assigned web1 to admin"));
			assertTrue(client.executeCommand("create-device bad").contains("create-device <name>"));
		}
		// One assign-device-user call leaves exactly one UUID on web1.
		assertEquals(1, devices.getDevice("web1").getUsers().size());
	}
}
