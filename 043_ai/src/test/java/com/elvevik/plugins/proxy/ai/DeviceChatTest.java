/*
 * Runs an end-to-end device chat: the test saves a proxy interface on a free port, registers a
 * callback whose gateway key and host key it generates, and starts an Apache SSHD server as the
 * agent, with /bin/sh as its shell. The test dials the proxy and pipes bytes both ways between
 * that socket and the agent, then waits until the callback shows as connected and takes its
 * device. Each chat opens a websocket for the device, waits for the ready line and sends one
 * prompt frame. Incoming binary frames are flattened into text, so each assertion is a substring
 * check on that text.
 */
package com.elvevik.plugins.proxy.ai;

import static com.elvevik.api.app.TestIO.pipe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.ai.AIStandIns;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.proxy.basic.BasicSSHProxyInterface;
import com.elvevik.plugins.proxy.callback.CallbackAgentTest;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The device chat over an agent that called back (an SSH server the test runs, its shell /bin/sh):
 * the model (the Gemini stand-in, which calls executeCommand with the command written in the
 * prompt) has each command classified, runs a low-risk one on the device and is refused a risky one.
 */
@ProgramTest
@ExtendWith(AIStandIns.class)
class DeviceChatTest {

	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	CallbackService callbacks;

	@Autowired
	SSHDeviceService devices;

	/**
	 * The frames of the socket, as text: the id, then its strings.
	 */
	static class Frames implements WebSocket.Listener {

		/**
		 * StringBuffer is synchronized, because frames are appended on the websocket's thread
		 * while the test thread reads them in waitFor.
		 */
		final StringBuffer text = new StringBuffer();
		/**
		 * Set by chat after the prompt is sent, so the test can close the socket when it is done.
		 */
		WebSocket socket;

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			// A frame starts with one id byte, written as a number, followed by a colon.
			text.append(data.get()).append(':');
			// After the id come strings, each a 4-byte length and that many UTF-8 bytes; the loop
			// stops once fewer than 4 bytes remain. For example, id 12 with the strings "a" and
			// "bc" becomes "12:a|bc|".
			while (data.remaining() >= 4) {
				var bytes = new byte[data.getInt()];
				data.get(bytes);
				text.append(new String(bytes, StandardCharsets.UTF_8)).append('|');
			}
			text.append('\n');
			// The listener asks for the next message; without this request, no further frames
			// would be delivered.
			webSocket.request(1);
			return null;
		}

		void waitFor(String expected) throws InterruptedException {
			// Polls up to 200 times at 100 ms, so about 20 seconds, before asserting with
			// everything received as the failure message.
			for (int i = 0; i < 200 && !text.toString().contains(expected); i++) {
				Thread.sleep(100);
			}
			assertTrue(text.toString().contains(expected), text.toString());
		}
	}

	static void prompt(WebSocket socket, String prompt) {
		var text = prompt.getBytes(StandardCharsets.UTF_8);
		// The frame is 5 bytes plus the text: an id byte of 100, a 4-byte length, then the UTF-8
		// bytes. A two-byte prompt gives a 7-byte buffer, and flip makes it readable from the
		// start.
		socket.sendBinary(ByteBuffer.allocate(5 + text.length).put((byte) 100).putInt(text.length).put(text).flip(), true).join();
	}

	/**
	 * A chat on the device, after it is ready, given the prompt.
	 */
	Frames chat(String uuid, String prompt) throws Exception {
		var frames = new Frames();
		var socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/socket/device-chat-socket?uuid=" + uuid), frames)
				.get(10, TimeUnit.SECONDS);
		// The prompt is sent only after the ready line, so the chat is set up before the prompt
		// reaches it.
		frames.waitFor("I am ready");
		prompt(socket, prompt);
		frames.socket = socket;
		return frames;
	}

	@Test
	void chatRunsALowRiskCommandAndRefusesARiskyOne() throws Exception {
		int sshPort;
		// The socket is bound to port 0 and closed again, only to learn a free port for the proxy
		// interface.
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var iface = new BasicSSHProxyInterface();
		iface.setName("Chat test");
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(sshPort);
		interfaces.saveOrUpdate(iface);

		// The gateway key's private half goes into the callback record, and the agent accepts only
		// its public half. The agent host key's public half is registered, and the agent presents
		// it as its host key.
		var gatewayKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var agentHostKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var record = new ObjectMapper().createObjectNode().put("name", "chat-agent")
				.put("privateKey", SshKeyUtils.getFormattedKey(gatewayKey, "")).put("privateKeyPassphrase", "")
				.put("publicKey", SshKeyUtils.getOpenSSHFormattedKey(agentHostKey.getPublicKey()));
		assertEquals(200, admin.postJson("/app/api/objects/registeredCallbacks", record.toString()).statusCode());

		var agent = SshServer.setUpDefaultServer();
		agent.setHost("127.0.0.1");
		agent.setPort(0);
		agent.setKeyPairProvider(s -> List.of(agentHostKey.toKeyPair()));
		agent.setPublickeyAuthenticator((u, k, s) -> KeyUtils.compareKeys(gatewayKey.toKeyPair().getPublic(), k));
		// Commands that the chat runs reach a real /bin/sh on this agent.
		agent.setShellFactory(new ProcessShellFactory("sh", "/bin/sh"));
		// The memo "Linux" is the text the agent sends to the gateway once the gateway has signed
		// in.
		CallbackAgentTest.actAsCallbackClient(agent, "Linux");
		agent.start();
		try (var dial = new Socket(InetAddress.getLoopbackAddress(), sshPort);
				var local = new Socket(InetAddress.getLoopbackAddress(), agent.getPort())) {
			// The name line goes ahead of any SSH bytes. After it, the two pipes carry the SSH
			// session in both directions, with the proxy on the dial socket and the agent on the
			// local one.
			dial.getOutputStream().write("chat-agent@chat-agent\n".getBytes(StandardCharsets.UTF_8));
			pipe(dial.getInputStream(), local.getOutputStream());
			pipe(local.getInputStream(), dial.getOutputStream());
			// The test waits up to about 10 seconds for the callback to register before it looks
			// up its device.
			for (int i = 0; i < 100 && callbacks.getConnectedCallbackByName("chat-agent") == null; i++) {
				Thread.sleep(100);
			}
			var device = devices.getDevice("chat-agent");

			var page = admin.get("/app/ui/device-chat/" + device.getUuid());
			// The chat page answers with a redirect instead of the page.
			assertEquals(302, page.statusCode());

			var refused = chat(device.getUuid(), "wipe it: command=\"rm -rf / --no-preserve-root\"");
			refused.waitFor("I was unable to execute the command `rm -rf / --no-preserve-root`");
			// The refusal names the risk class the command got and the policy it exceeds, and the
			// result frame reports "allowed":false.
			refused.waitFor("classified as a `Banned` risk which exceeds the `Medium` risk policy");
			refused.waitFor("\"allowed\":false");
			// The text of a refused chat must contain no "10:" anywhere.
			assertTrue(!refused.text.toString().contains("10:"), refused.text.toString());
			refused.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();

			var ran = chat(device.getUuid(), "list: command=\"ls -ld /tmp\"");
			// One frame carries the command and its risk class as adjacent strings.
			ran.waitFor("|ls -ld /tmp|Low|");
			// The output of ls -ld ends its line with " /tmp", so this output came from the
			// agent's shell.
			ran.waitFor(" /tmp\n");
			ran.waitFor("12:");
			// The run is reported as allowed, with exit code 0 from the shell.
			ran.waitFor("\"allowed\":true,\"exitCode\":0");
			ran.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		} finally {
			// The agent is stopped even when an assertion fails, so its port and threads do not
			// outlive the test.
			agent.stop(true);
		}
	}
}
