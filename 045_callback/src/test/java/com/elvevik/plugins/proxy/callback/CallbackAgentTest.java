package com.elvevik.plugins.proxy.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.proxy.basic.BasicSSHProxyInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * An agent (an SSH server the test runs) calling back to the proxy interface: it registers with its
 * memo, is listed, is routed to for user@agent, and is removed when it leaves.
 */
@ProgramTest
class CallbackAgentTest {

	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	CallbackService callbacks;

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * The agent's commands: each says what it was asked to run.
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

		@Override
		public void start(ChannelSession channel, Environment env) throws IOException {
			out.write(("agent ran " + command + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			exit.onExit(0);
		}

		@Override
		public void destroy(ChannelSession channel) {
		}
	}

	/**
	 * Copies in to out on a thread of its own.
	 */
	static void pipe(java.io.InputStream in, OutputStream out) {
		var thread = new Thread(() -> {
			try {
				in.transferTo(out);
				out.close();
			} catch (IOException e) {
				// one side ended
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	void agentCallsBackIsListedRoutedToAndRemoved() throws Exception {
		int sshPort;
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var iface = new BasicSSHProxyInterface();
		iface.setName("Callback test");
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(sshPort);
		interfaces.saveOrUpdate(iface);

		var gatewayKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var agentHostKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var record = new ObjectMapper().createObjectNode().put("name", "agent1")
				.put("privateKey", SshKeyUtils.getFormattedKey(gatewayKey, "")).put("privateKeyPassphrase", "")
				.put("publicKey", SshKeyUtils.getOpenSSHFormattedKey(agentHostKey.getPublicKey()));
		var saved = admin.postJson("/app/api/objects/registeredCallbacks", record.toString());
		assertEquals(200, saved.statusCode(), saved.body());

		var agent = SshServer.setUpDefaultServer();
		agent.setHost("127.0.0.1");
		agent.setPort(0);
		agent.setKeyPairProvider(s -> List.of(agentHostKey.toKeyPair()));
		agent.setPublickeyAuthenticator((u, k, s) -> KeyUtils.compareKeys(gatewayKey.toKeyPair().getPublic(), k));
		agent.setCommandFactory((channel, command) -> new Echo(command));
		CoreModuleProperties.SERVER_IDENTIFICATION.set(agent, "CallbackClient");
		agent.addSessionListener(new SessionListener() {
			@Override
			public void sessionEvent(Session session, Event event) {
				if (event == Event.Authenticated) {
					new Thread(() -> {
						try {
							var buffer = session.createBuffer(SshConstants.SSH_MSG_GLOBAL_REQUEST);
							buffer.putString("memo@elvevik.com");
							buffer.putBoolean(false);
							buffer.putRawBytes("build box".getBytes(StandardCharsets.UTF_8));
							session.writePacket(buffer);
						} catch (IOException e) {
							throw new IllegalStateException(e);
						}
					}).start();
				}
			}
		});
		agent.start();
		var client = SshClient.setUpDefaultClient();
		client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
		client.start();
		try (var dial = new Socket(InetAddress.getLoopbackAddress(), sshPort);
				var local = new Socket(InetAddress.getLoopbackAddress(), agent.getPort())) {
			dial.getOutputStream().write("agent1@agent1\n".getBytes(StandardCharsets.UTF_8));
			pipe(dial.getInputStream(), local.getOutputStream());
			pipe(local.getInputStream(), dial.getOutputStream());

			await(() -> !callbacks.getCallbacks().isEmpty());
			var callback = (ConnectedCallback) callbacks.getCallbacks().iterator().next();
			assertEquals("agent1", callback.getAgentName());
			assertEquals("build box", callback.getMemo());
			var table = admin.get("/app/api/objects/callbacks/table");
			assertTrue(table.body().contains("\"agentName\":\"agent1\""), table.body());

			try (var session = client.connect("admin@agent1", "127.0.0.1", sshPort).verify(Duration.ofSeconds(10)).getSession()) {
				session.addPasswordIdentity(ProgramTest.ADMIN_PASSWORD);
				session.auth().verify(Duration.ofSeconds(10));
				assertEquals("agent ran hostname\n", exec(session, "hostname"));
			}
		} finally {
			agent.stop(true);
			client.stop();
		}
		await(() -> callbacks.getCallbacks().isEmpty());
		assertTrue(callbacks.getCallbacks().isEmpty());
	}

	static String exec(ClientSession session, String command) throws Exception {
		var out = new ByteArrayOutputStream();
		try (var channel = session.createExecChannel(command)) {
			channel.setOut(out);
			channel.setErr(out);
			channel.open().verify(Duration.ofSeconds(10));
			channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(10));
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
