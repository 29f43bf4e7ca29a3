/*
 * Runs an Apache MINA SSH server as the device and an SSH client as the user, with the program
 * under test in between. Tests call proxyTo, which stores a device pointing at that server and a
 * new proxy interface on a free local port. They then sign in through that interface with
 * usernames such as user@device, or a bare name for the gateway shell. The server's commands only
 * echo what they were given, so the output shows whether a command reached the device or stayed in
 * the gateway shell.
 */
package com.elvevik.plugins.proxy;

import static com.elvevik.api.app.TestIO.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.builtin.BuiltinUserDatabase;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.proxy.basic.BasicSSHProxyInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The proxy interface as an SSH client meets it: a program user signing in as user@device is
 * relayed to the device (an SSH server the test runs), a user without the device is not.
 */
@ProgramTest
class SSHProxyTest {

	/**
	 * Shared by all tests; started once before them and stopped once after them.
	 */
	static SshServer target;
	static SshClient client;

	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	SSHDeviceService devices;

	@Autowired
	BuiltinUserDatabase users;

	@BeforeAll
	static void start() throws Exception {
		target = SshServer.setUpDefaultServer();
		target.setHost("127.0.0.1");
		// Port 0 lets the system choose; target.getPort() gives the real port after start.
		target.setPort(0);
		target.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Accepts only target and target-pass, the credentials that every device made by proxyTo
		// uses.
		target.setPasswordAuthenticator((u, p, s) -> "target".equals(u) && "target-pass".equals(p));
		target.setCommandFactory((channel, command) -> new Echo(command));
		// Allows the direct-tcpip channel of the forwarding test to be opened on the device.
		target.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		target.start();
		client = SshClient.setUpDefaultClient();
		// No keys are offered, so sign-in relies on the password identity that signIn adds.
		client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
		client.start();
	}

	@AfterAll
	static void stop() throws Exception {
		client.stop();
		target.stop(true);
	}

	/**
	 * The target's commands: each says what it was asked to run.
	 */
	static class Echo implements Command {

		final String command;
		OutputStream out;
		ExitCallback exit;

		Echo(String command) {
			this.command = command;
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
			exit = callback;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
		}

		@Override
		public void setInputStream(java.io.InputStream in) {
		}

		/**
		 * Writes one line and reports exit 0 at once; input is ignored, so no command waits on the
		 * client.
		 */
		@Override
		public void start(ChannelSession channel, Environment env) throws IOException {
			out.write(("target ran " + command + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			exit.onExit(0);
		}

		@Override
		public void destroy(ChannelSession channel) {
		}
	}

	/**
	 * Returns a port that the system had free when asked; the socket is closed before the
	 * interface binds it.
	 */
	static int freePort() throws IOException {
		try (var socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Creates the device through the REST API as admin, then an interface carrying only that
	 * device, saved directly through the interface service; returns the interface's port.
	 */
	int proxyTo(String deviceName) throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/sshClientDevice", "{\"name\":\"" + deviceName
				+ "\",\"hostToConnect\":\"127.0.0.1\",\"portToConnect\":" + target.getPort()
				+ ",\"username\":\"target\",\"password\":\"target-pass\"}");
		// Shows the response body when the device is not saved.
		assertEquals(200, saved.statusCode(), saved.body());
		var device = devices.getObjectByUUID(new ObjectMapper().readTree(saved.body()).at("/resource/uuid").asText());
		var iface = new BasicSSHProxyInterface();
		iface.setName("Proxy test");
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(freePort());
		iface.setDevices(List.of(device));
		interfaces.saveOrUpdate(iface);
		return iface.getPortToBind();
	}

	/**
	 * Both the connection and the authentication time out after ten seconds.
	 */
	ClientSession signIn(int sshPort, String username, String password) throws Exception {
		var session = client.connect(username, "127.0.0.1", sshPort).verify(Duration.ofSeconds(10)).getSession();
		session.addPasswordIdentity(password);
		session.auth().verify(Duration.ofSeconds(10));
		return session;
	}

	@Test
	void userIsRelayedToTheDevice() throws Exception {
		var sshPort = proxyTo("relayed");
		// The part after @ names the device, and the echoed line shows that the command ran on the
		// target.
		try (var session = signIn(sshPort, "admin@relayed", ProgramTest.ADMIN_PASSWORD)) {
			assertEquals("target ran uname -a\n", exec(session, "uname -a"));
		}
	}

	@Test
	void proxyInterfacePostedTakesItsDeviceByUuid() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The interface below refers to this device only by UUID; the test checks that the stored
		// interface resolves it to the device named byuuid.
		var device = browser.postJson("/app/api/objects/sshClientDevice", "{\"name\":\"byuuid\",\"hostToConnect\":\"127.0.0.1\"}");
		var saved = browser.postJson("/app/api/objects/proxyInterface", "{\"name\":\"By uuid\",\"addressToBind\":\"127.0.0.1\",\"portToBind\":"
				+ freePort() + ",\"devices\":[{\"uuid\":\"" + new ObjectMapper().readTree(device.body()).at("/resource/uuid").asText() + "\"}]}");
		assertEquals(200, saved.statusCode(), saved.body());
		var iface = (BasicSSHProxyInterface) interfaces.getObjectByUUID(new ObjectMapper().readTree(saved.body()).at("/resource/uuid").asText());
		assertEquals(List.of("byuuid"), iface.getDevices().stream().map(d -> d.getName()).toList());
	}

	@Test
	void portForwardingReachesAHostFromTheDevice() throws Exception {
		var sshPort = proxyTo("forwarder");
		// A loopback listener with a backlog of 1 stands in for a host that the device can reach.
		try (var service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				var session = signIn(sshPort, "admin@forwarder", ProgramTest.ADMIN_PASSWORD)) {
			// Serves one connection: it reads a line, answers "served" plus that line, then closes
			// the socket, which lets the channel close.
			var served = new Thread(() -> {
				try (var socket = service.accept()) {
					var line = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine();
					socket.getOutputStream().write(("served " + line + "\n").getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					// the test fails on its own
				}
			});
			served.start();
			// A command is run first to confirm that the session is relayed to the target.
			assertEquals("target ran uname\n", exec(session, "uname"));
			var out = new ByteArrayOutputStream();
			try (var channel = session.createDirectTcpipChannel(new SshdSocketAddress("127.0.0.1", 0),
					new SshdSocketAddress("127.0.0.1", service.getLocalPort()))) {
				channel.setOut(out);
				channel.open().verify(Duration.ofSeconds(10));
				channel.getInvertedIn().write("ping\n".getBytes(StandardCharsets.UTF_8));
				channel.getInvertedIn().flush();
				// Waits for the close that follows the service closing its socket, so the answer
				// is in out before the check.
				channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(10));
			}
			assertEquals("served ping\n", out.toString(StandardCharsets.UTF_8));
		}
	}

	@Test
	void userWithoutTheDeviceGetsTheGatewayShellOnly() throws Exception {
		var sshPort = proxyTo("guarded");
		// A new user, not admin, signing in with the same @guarded suffix.
		users.createUser("proxycarol", "Carol", "carol@example.com", "carol-password".toCharArray(), false);
		try (var session = signIn(sshPort, "proxycarol@guarded", "carol-password")) {
			var out = exec(session, "uname");
			// The command did not reach the target, and the gateway shell does not know it.
			assertFalse(out.contains("target ran"), out);
			assertTrue(out.contains("uname: command not found"), out);
		}
	}

	@Test
	void gatewayShellRunsTheProxyCommands() throws Exception {
		var sshPort = proxyTo("listed");
		// With no @ part the session gets the gateway shell, where who, proxies and ssh are
		// commands.
		try (var session = signIn(sshPort, "admin", ProgramTest.ADMIN_PASSWORD)) {
			var who = exec(session, "who");
			assertTrue(who.contains("User: admin"), who);
			var proxies = exec(session, "proxies");
			assertTrue(proxies.contains("listed"), proxies);
			// An unknown destination is reported instead of connected to.
			var ssh = exec(session, "ssh nowhere uname");
			assertTrue(ssh.contains("ssh: nowhere: no such destination"), ssh);
		}
	}
}
