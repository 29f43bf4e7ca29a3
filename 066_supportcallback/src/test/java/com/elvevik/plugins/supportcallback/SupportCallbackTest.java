/*
 * Creates a support callback SSH interface on a free loopback port, saves callback credentials
 * through the objects API, and runs an Apache MINA SSHD server as the agent. The test relays bytes
 * by hand between a socket dialled into the interface and a socket into the agent, so the
 * interface sees an incoming connection that speaks as the agent. Device counts are read as the
 * system tenant and polled with await, first until the temporary device appears and then, once the
 * agent stops, until it is gone.
 */
package com.elvevik.plugins.supportcallback;

import static com.elvevik.api.app.TestIO.await;
import static com.elvevik.api.app.TestIO.pipe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * A support agent (an SSH server the test runs) calling back on the support callback interface is
 * made a temporary callback device named after its credentials, removed when it leaves.
 */
@ProgramTest
class SupportCallbackTest {

	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	SSHDeviceService devices;

	@Autowired
	TenantService tenants;

	/**
	 * Counts only TemporaryCallback devices whose names start with the credentials name and a
	 * hyphen, so other temporary devices are not counted.
	 */
	long temporaryDevices() {
		return tenants.asSystem(() -> devices.streamAllOfType(TemporaryCallback.class)
				.filter(d -> d.getName().startsWith("helper-")).count());
	}

	@Test
	void agentBecomesATemporaryDeviceUntilItLeaves() throws Exception {
		int sshPort;
		// Binds port 0 to find a free port, then closes the socket so the interface can bind that
		// port itself.
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var iface = new SupportCallbackInterface();
		iface.setName("Support test");
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(sshPort);
		interfaces.saveOrUpdate(iface);

		var gatewayKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var agentHostKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The gateway's private key is stored unencrypted, with an empty passphrase, and the
		// agent's host key is stored as the expected public key. The agent below presents only
		// that host key and accepts only the gateway key, so both must match.
		var record = new ObjectMapper().createObjectNode().put("name", "helper")
				.put("privateKey", SshKeyUtils.getFormattedKey(gatewayKey, "")).put("privateKeyPassphrase", "")
				.put("publicKey", SshKeyUtils.getOpenSSHFormattedKey(agentHostKey.getPublicKey()));
		var saved = admin.postJson("/app/api/objects/callbackCredentials", record.toString());
		assertEquals(200, saved.statusCode(), saved.body());

		var agent = SshServer.setUpDefaultServer();
		agent.setHost("127.0.0.1");
		agent.setPort(0);
		agent.setKeyPairProvider(s -> List.of(agentHostKey.toKeyPair()));
		agent.setPublickeyAuthenticator((u, k, s) -> KeyUtils.compareKeys(gatewayKey.toKeyPair().getPublic(), k));
		// Must be set before start; the server sends this identification as the first line of each
		// connection.
		CoreModuleProperties.SERVER_IDENTIFICATION.set(agent, "CallbackSupport");
		agent.start();
		try (var dial = new Socket(InetAddress.getLoopbackAddress(), sshPort);
				var local = new Socket(InetAddress.getLoopbackAddress(), agent.getPort())) {
			// A first line naming the saved credentials is written to the interface before any
			// relayed SSH bytes.
			dial.getOutputStream().write("helper@helper\n".getBytes(StandardCharsets.UTF_8));
			pipe(dial.getInputStream(), local.getOutputStream());
			pipe(local.getInputStream(), dial.getOutputStream());
			await(() -> temporaryDevices() == 1);
			assertEquals(1, temporaryDevices());
		} finally {
			// Stops the agent at once even if the assertions fail. The try-with-resources has
			// already closed both sockets, which ends the relayed connection before the count is
			// polled for zero.
			agent.stop(true);
		}
		await(() -> temporaryDevices() == 0);
		assertTrue(temporaryDevices() == 0);
	}
}
