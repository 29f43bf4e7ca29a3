/*
 * Tests callback agents against a basic proxy interface bound to a free port. Each test registers
 * a callback through the admin browser and starts an Apache SSHD server as the agent, which
 * reports its memo once the gateway has signed in. The test then dials the proxy and pipes that
 * socket to the agent, so the proxy runs its SSH session to the agent over the dial socket.
 * Commands answer with a fixed "who ran what" line, so routing can be checked by exact output.
 * Each test stops its servers in finally and then waits for the callback list to empty.
 */
package com.elvevik.plugins.proxy.callback;

import static com.elvevik.api.app.TestIO.await;
import static com.elvevik.api.app.TestIO.pipe;
import static com.elvevik.api.app.TestIO.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.proxy.basic.BasicSSHProxyInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.ChannelEventListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelFactory;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.channel.ChannelSessionFactory;
import org.apache.sshd.server.command.Command;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * An agent (an SSH server the test runs) calling back to the proxy interface: it registers with its
 * memo, is listed, is routed to for user@agent, serves a jump host's sessions (the device service's
 * connector opens them as proxy-session@ channels), and is removed when it leaves.
 */
@ProgramTest
public class CallbackAgentTest {

	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	CallbackService callbacks;

	@Autowired
	SSHDeviceService devices;

	/**
	 * The agent's (or a target's) commands: each says who was asked to run what.
	 */
	static class Echo implements Command {

		/**
		 * who names the server that answers, and command is the command line it was asked to run.
		 */
		final String who;
		final String command;
		/**
		 * The output stream and the exit callback are set by SSHD before start; start uses both.
		 */
		OutputStream out;
		ExitCallback exit;

		Echo(String who, String command) {
			this.who = who;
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

		@Override
		public void start(ChannelSession channel, Environment env) throws IOException {
			// Writes one line and exits with 0 right away. Echo("agent", "hostname") gives "agent
			// ran hostname\n", the line that assertAgentRunsHostname expects.
			out.write((who + " ran " + command + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			exit.onExit(0);
		}

		@Override
		public void destroy(ChannelSession channel) {
		}
	}

	/**
	 * A proxy interface on a free port, serving the devices.
	 */
	int proxyInterface(String name, List<com.elvevik.plugins.devices.SSHDevice> devices) throws IOException {
		int sshPort;
		// The socket is bound to port 0 and closed at once, only to learn a free port for the
		// interface.
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var iface = new BasicSSHProxyInterface();
		iface.setName(name);
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(sshPort);
		// Every test here passes an empty list, so the interface reaches agents only as callbacks.
		iface.setDevices(devices);
		interfaces.saveOrUpdate(iface);
		return sshPort;
	}

	/**
	 * Registers the agent's callback with the admin's browser and starts the agent, which serves
	 * its commands and proxy-session@ channels and sends its memo once signed in.
	 */
	SshServer startAgent(Browser admin, String name, SshKeyPair agentHostKey) throws Exception {
		// The private half of this fresh key goes into the callback record for the gateway, and
		// the agent's authenticator accepts only the matching public key.
		var gatewayKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var record = new ObjectMapper().createObjectNode().put("name", name)
				.put("privateKey", SshKeyUtils.getFormattedKey(gatewayKey, "")).put("privateKeyPassphrase", "")
				.put("publicKey", SshKeyUtils.getOpenSSHFormattedKey(agentHostKey.getPublicKey()));
		var saved = admin.postJson("/app/api/objects/registeredCallbacks", record.toString());
		assertEquals(200, saved.statusCode(), saved.body());

		var agent = SshServer.setUpDefaultServer();
		agent.setHost("127.0.0.1");
		agent.setPort(0);
		agent.setKeyPairProvider(s -> List.of(agentHostKey.toKeyPair()));
		agent.setPublickeyAuthenticator((u, k, s) -> KeyUtils.compareKeys(gatewayKey.toKeyPair().getPublic(), k));
		agent.setChannelFactories(List.of(ChannelSessionFactory.INSTANCE, new ChannelFactory() {
			@Override
			public String getName() {
				return "proxy-session@elvevik.com";
			}

			@Override
			public Channel createChannel(Session session) {
				return new JumpChannel();
			}
		}));
		// Commands on a JumpChannel are relayed to the channel's host. Commands on any other
		// channel are echoed as run by the agent.
		agent.setCommandFactory((channel, command) -> channel instanceof JumpChannel jump
				? new Jump(jump, agentHostKey, command) : new Echo("agent", command));
		// The memo "build box" is the one agentCallsBackIsListedRoutedToAndRemoved checks on the
		// callback.
		actAsCallbackClient(agent, "build box");
		agent.start();
		return agent;
	}

	/**
	 * Makes the server answer as the callback client does: it names itself CallbackClient and, once
	 * the gateway has signed in, tells it the memo (the device's description).
	 */
	public static void actAsCallbackClient(SshServer agent, String memo) {
		// The gateway recognises an agent by this identification string.
		CoreModuleProperties.SERVER_IDENTIFICATION.set(agent, "CallbackClient");
		agent.addSessionListener(new SessionListener() {
			@Override
			public void sessionEvent(Session session, Event event) {
				// The memo is sent only after authentication, and from a separate thread rather
				// than inside the session listener.
				if (event == Event.Authenticated) {
					new Thread(() -> {
						try {
							var buffer = session.createBuffer(SshConstants.SSH_MSG_GLOBAL_REQUEST);
							buffer.putString("memo@elvevik.com");
							buffer.putBoolean(false);
							buffer.putRawBytes(memo.getBytes(StandardCharsets.UTF_8));
							session.writePacket(buffer);
						} catch (IOException e) {
							// A failed write is rethrown unchecked on the sending thread, and the
							// test does not observe it there.
							throw new IllegalStateException(e);
						}
					}).start();
				}
			}
		});
	}

	/**
	 * The administrator reaches the agent through the gateway and runs hostname there.
	 */
	static void assertAgentRunsHostname(SshClient client, String agent, int sshPort) throws Exception {
		// The user part admin@agent asks the gateway to route the session to that agent, and the
		// session signs in with the admin password.
		try (var session = client.connect("admin@" + agent, "127.0.0.1", sshPort).verify(Duration.ofSeconds(10)).getSession()) {
			session.addPasswordIdentity(ProgramTest.ADMIN_PASSWORD);
			session.auth().verify(Duration.ofSeconds(10));
			assertEquals("agent ran hostname\n", exec(session, "hostname"));
		}
	}

	/**
	 * Dials the agent in to the callback interface, as the agent would dial.
	 */
	static void dial(Socket dial, Socket local, String name) throws IOException {
		// The line "name@name" comes before any SSH bytes. After it, the two pipes carry traffic
		// both ways between the proxy and the agent.
		dial.getOutputStream().write((name + "@" + name + "\n").getBytes(StandardCharsets.UTF_8));
		pipe(dial.getInputStream(), local.getOutputStream());
		pipe(local.getInputStream(), dial.getOutputStream());
	}

	/**
	 * A proxy-session@ channel: the host, port, user and host keys it is opened with.
	 */
	static class JumpChannel extends ChannelSession {

		String host;
		int port;
		String user;
		List<String> hostKeys = new java.util.ArrayList<>();

		@Override
		protected OpenFuture doInit(Buffer buffer) {
			// The open request carries, in this order: the host string, the port int, the user
			// string, a count int, and then that many host key strings. The fields are read in
			// exactly that order before the default session setup continues.
			host = buffer.getString();
			port = buffer.getInt();
			user = buffer.getString();
			for (int i = buffer.getInt(); i > 0; i--) {
				hostKeys.add(buffer.getString());
			}
			return super.doInit(buffer);
		}
	}

	/**
	 * Runs the command on the channel's host, signed in with the agent's key; the host must show
	 * one of the channel's host keys.
	 */
	static class Jump extends Echo {

		final JumpChannel channel;
		final SshKeyPair key;

		Jump(JumpChannel channel, SshKeyPair key, String command) {
			super("agent", command);
			this.channel = channel;
			this.key = key;
		}

		@Override
		public void start(ChannelSession session, Environment env) {
			// The jump runs on its own thread, so start returns at once while the outbound SSH
			// connection proceeds.
			new Thread(() -> {
				var client = SshClient.setUpDefaultClient();
				// A host key is accepted if some listed key string starts with the OpenSSH text of
				// the presented key, so a listed entry may carry a trailing comment.
				client.setServerKeyVerifier((s, a, k) -> channel.hostKeys.stream()
						.anyMatch(h -> h.startsWith(PublicKeyEntry.toString(k))));
				client.start();
				try (var target = client.connect(channel.user, channel.host, channel.port).verify(Duration.ofSeconds(10)).getSession()) {
					target.addPublicKeyIdentity(key.toKeyPair());
					target.auth().verify(Duration.ofSeconds(10));
					// The target's output is copied into this channel, so the caller sees the
					// target's line and not the agent's.
					out.write(exec(target, command).getBytes(StandardCharsets.UTF_8));
					out.flush();
					exit.onExit(0);
				} catch (Exception e) {
					// Any failure ends the channel with exit status 1 and the exception message.
					exit.onExit(1, e.getMessage());
				} finally {
					// The client is stopped whether or not the jump succeeded.
					client.stop();
				}
			}).start();
		}
	}

	@Test
	void agentCallsBackIsListedRoutedToAndRemoved() throws Exception {
		int sshPort = proxyInterface("Callback test", List.of());
		var agentHostKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var agent = startAgent(admin, "agent1", agentHostKey);
		var client = SshClient.setUpDefaultClient();
		// No keys are offered, so this client signs in only with the admin password.
		client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
		client.start();
		try (var dial = new Socket(InetAddress.getLoopbackAddress(), sshPort);
				var local = new Socket(InetAddress.getLoopbackAddress(), agent.getPort())) {
			dial(dial, local, "agent1");

			// Waits until the piped agent has registered as a callback.
			await(() -> !callbacks.getCallbacks().isEmpty());
			// This test has started one agent, so the first callback is taken as agent1's.
			var callback = (ConnectedCallback) callbacks.getCallbacks().iterator().next();
			assertEquals("agent1", callback.getAgentName());
			assertEquals("build box", callback.getMemo());
			var table = admin.get("/app/api/objects/callbacks/table");
			// The callbacks table API lists the agent under its name.
			assertTrue(table.body().contains("\"agentName\":\"agent1\""), table.body());

			assertAgentRunsHostname(client, "agent1", sshPort);
		} finally {
			agent.stop(true);
			client.stop();
		}
		// Once the agent has stopped and the sockets have closed, the callback has to drop out of
		// the list.
		await(() -> callbacks.getCallbacks().isEmpty());
		assertTrue(callbacks.getCallbacks().isEmpty());
	}

	@Test
	void jumpHostIsReachedThroughTheAgent() throws Exception {
		var agentHostKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var targetKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var target = SshServer.setUpDefaultServer();
		target.setHost("127.0.0.1");
		target.setPort(0);
		target.setKeyPairProvider(s -> List.of(targetKey.toKeyPair()));
		// The target lets in only the user target, signed in with the agent's host key, so output
		// from it shows the jump really passed through the agent.
		target.setPublickeyAuthenticator((u, k, s) -> "target".equals(u)
				&& KeyUtils.compareKeys(agentHostKey.toKeyPair().getPublic(), k));
		target.setCommandFactory((channel, command) -> new Echo("target", command));
		target.start();
		int sshPort = proxyInterface("Jump callback test", List.of());
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var agent = startAgent(admin, "agent2", agentHostKey);
		try (var dial = new Socket(InetAddress.getLoopbackAddress(), sshPort);
				var local = new Socket(InetAddress.getLoopbackAddress(), agent.getPort())) {
			dial(dial, local, "agent2");
			await(() -> !callbacks.getCallbacks().isEmpty());

			var jump = new CallbackJumpHost();
			jump.setName("behind");
			// The jump host is tied to the callback device that registered under agent2.
			jump.setCallback(callbacks.getCallbackDeviceByName("agent2", CallbackDevice.class));
			jump.setHostToConnect("127.0.0.1");
			jump.setPortToConnect(target.getPort());
			jump.setUsername("target");
			// The target's public key is the expected host key, and it reaches
			// JumpChannel.hostKeys for the verifier.
			jump.setPublicKeys(List.of(SshKeyUtils.getOpenSSHFormattedKey(targetKey.getPublicKey())));
			devices.saveOrUpdate(jump);
			var connector = devices.createConnector(jump);
			var out = new ByteArrayOutputStream();
			// Every data packet from the channel is appended to out, and the line callback does
			// nothing.
			var session = connector.openSession(connector.getConnection(), line -> { }, new ChannelEventListener() {
				@Override
				public void onChannelDataIn(com.sshtools.common.ssh.Channel channel, ByteBuffer data) {
					var bytes = new byte[data.remaining()];
					data.get(bytes);
					out.writeBytes(bytes);
				}
			});
			// Waits up to 10 seconds for the command to succeed.
			assertTrue(session.executeCommand("uptime").waitFor(10000).isSuccess());
			// Waits for the channel to close so that all of the output has arrived before it is
			// compared.
			session.getCloseFuture().waitFor(10000);
			assertEquals("target ran uptime\n", out.toString(StandardCharsets.UTF_8));
		} finally {
			agent.stop(true);
			target.stop(true);
		}
		await(() -> callbacks.getCallbacks().isEmpty());
	}

	@Test
	void closingATerminalOntoTheAgentLeavesItConnected() throws Exception {
		int sshPort = proxyInterface("Terminal callback test", List.of());
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var agent = startAgent(admin, "agent3", SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519));
		// The shell writes one line and exits at once, which ends the terminal session soon after
		// it opens.
		agent.setShellFactory(channel -> new Echo("agent", "a shell"));
		var client = SshClient.setUpDefaultClient();
		client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
		client.start();
		try (var dial = new Socket(InetAddress.getLoopbackAddress(), sshPort);
				var local = new Socket(InetAddress.getLoopbackAddress(), agent.getPort())) {
			dial(dial, local, "agent3");
			await(() -> !callbacks.getCallbacks().isEmpty());
			// The connect URL redirects, and the terminal id is the last path segment of the
			// Location it returns.
			var term = admin.get("/app/callbacks/connect/" + callbacks.getCallbacks().iterator().next().getUuid())
					.headers().firstValue("Location").orElseThrow();
			var closed = new CompletableFuture<Void>();
			admin.socket("/socket/term?id=" + term.substring(term.lastIndexOf('/') + 1), new java.net.http.WebSocket.Listener() {
				@Override
				public CompletionStage<?> onClose(java.net.http.WebSocket socket, int status, String reason) {
					closed.complete(null);
					return null;
				}
			});
			// Fails if the terminal socket has not closed within 10 seconds.
			closed.get(10, TimeUnit.SECONDS);

			// Closing the terminal leaves the agent's callback connected and still routable, so
			// ending a terminal session does not drop the agent.
			assertEquals(1, callbacks.getCallbacks().size());
			assertAgentRunsHostname(client, "agent3", sshPort);
		} finally {
			agent.stop(true);
			client.stop();
		}
		await(() -> callbacks.getCallbacks().isEmpty());
	}
}
