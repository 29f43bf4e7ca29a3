/*
 * Checks browser terminals end to end against the program itself. The program's SSH server is
 * bound to a free local port, and a device with the admin credentials points at that port. A
 * connector for the device is registered, and the test opens its websocket. A Screen collects
 * everything the socket delivers, and the test polls it for expected text. A second test shows
 * that an unknown id gets a message and a closed socket.
 */
package com.elvevik.plugins.term;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.devices.SSHClientDevice;
import com.elvevik.plugins.devices.SSHDeviceHelper;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * A browser terminal for a device that points at the program's own SSH server: the page is
 * refused while unlicensed; its websocket carries a live shell.
 */
@ProgramTest
class BrowserTerminalTest {

	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	SSHDeviceService devices;

	@Autowired
	SSHDeviceHelper helper;

	@Autowired
	TerminalConnectionService terminals;

	/**
	 * What the terminal shows, as it arrives.
	 */
	static class Screen implements WebSocket.Listener {

		/**
		 * StringBuffer is synchronized, because the listener appends on the client's threads while
		 * the test thread reads through waitFor.
		 */
		final StringBuffer text = new StringBuffer();
		final CompletableFuture<Void> closed = new CompletableFuture<>();

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			// The JDK websocket delivers another message only after request is called. Without
			// this line the screen would stop after the first message.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			// Shell output arrives as binary messages and is decoded as UTF-8 into the same text
			// as the status lines.
			text.append(StandardCharsets.UTF_8.decode(data));
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			// Completes when the server closes the socket, which the tests wait on.
			closed.complete(null);
			return null;
		}

		void waitFor(String expected) throws InterruptedException {
			// Polls up to 100 times at 100 ms, about ten seconds, then fails and shows all text
			// received.
			for (int i = 0; i < 100 && !text.toString().contains(expected); i++) {
				Thread.sleep(100);
			}
			assertTrue(text.toString().contains(expected), text.toString());
		}
	}

	WebSocket open(String id, Screen screen) throws Exception {
		// No cols or rows are given, so the server sizes the pseudo terminal at 80 by 24.
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/socket/term?id=" + id), screen).get(10, TimeUnit.SECONDS);
	}

	@Test
	void terminalForADeviceCarriesALiveShell() throws Exception {
		int sshPort;
		// The port is taken from a socket that is closed at once, so the SSH interface can bind
		// the same port.
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var iface = new SSHInterface();
		iface.setName("Terminal test");
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(sshPort);
		interfaces.saveOrUpdate(iface);
		var device = new SSHClientDevice();
		device.setName("terminal-target");
		device.setHostToConnect("127.0.0.1");
		device.setPortToConnect(sshPort);
		device.setUsername("admin");
		device.setPassword(ProgramTest.ADMIN_PASSWORD);
		devices.saveOrUpdate(device);
		var id = terminals.registerConnection(helper.createConnector(device));

		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var page = browser.get("/app/ui/term/" + id);
		// The page answers with a redirect to the dashboard, yet the socket below still carries
		// the shell.
		assertEquals(302, page.statusCode());
		assertTrue(page.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/dashboard"));

		var screen = new Screen();
		var socket = open(id, screen);
		screen.waitFor("Connecting to admin on 127.0.0.1");
		// The prompt shows that the shell started on the program's own SSH server. The devices
		// command then lists the device saved above.
		screen.waitFor("> ");
		socket.sendText("devices\r", true).get(10, TimeUnit.SECONDS);
		screen.waitFor("terminal-target");
		socket.sendText("exit\r", true).get(10, TimeUnit.SECONDS);
		// Exiting the shell closes the channel, and the server then closes the websocket.
		screen.closed.get(10, TimeUnit.SECONDS);
	}

	@Test
	void unknownTerminalIsClosed() throws Exception {
		var screen = new Screen();
		open("no-such-id", screen);
		screen.waitFor("No such terminal");
		screen.closed.get(10, TimeUnit.SECONDS);
	}
}
