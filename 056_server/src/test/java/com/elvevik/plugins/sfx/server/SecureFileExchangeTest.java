/*
 * Checks two Secure File Exchange behaviours. The first test reruns the startup hook, saves an SSH
 * interface on a free loopback port, connects with a plain socket and reads the server's
 * identification line, which must start with SSH-2.0- and end with the product tag. The second
 * test signs in as administrator, stores Stripe price ids through the object API, reads them back,
 * and finds that the UI page for those settings redirects to the dashboard.
 */
package com.elvevik.plugins.sfx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The Secure File Exchange marker: the SSH server names the product in its version line, and the
 * Stripe price ids are kept as a system setting.
 */
@ProgramTest
class SecureFileExchangeTest {

	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	SecureFileExchangeServiceImpl marker;

	@Test
	void sshServerVersionCarriesTheProductTag() throws Exception {
		// as at start (a test of the SSH server clears the comments it sets)
		marker.onApplicationStartup();
		var iface = new SSHInterface();
		iface.setName("Exchange");
		iface.setAddressToBind("127.0.0.1");
		// Binding port 0 and then closing the socket yields a free port number for the interface
		// to bind.
		try (var socket = new ServerSocket(0)) {
			iface.setPortToBind(socket.getLocalPort());
		}
		// Saving the interface is expected to start its listener, since the socket below connects
		// straight away.
		interfaces.saveOrUpdate(iface);
		try (var socket = new Socket("127.0.0.1", iface.getPortToBind())) {
			// An SSH server sends its identification line first, so nothing needs to be written
			// before reading.
			var version = firstLine(socket.getInputStream());
			assertTrue(version.startsWith("SSH-2.0-") && version.endsWith(" SFXCHANGE"), version);
		}
	}

	static String firstLine(InputStream in) throws Exception {
		var line = new StringBuilder();
		// Reads one byte at a time until LF or the end of the stream, and trim removes the CR that
		// ends the line. Casting each byte to char works for the ASCII version line.
		for (int b; (b = in.read()) != -1 && b != '\n';) {
			line.append((char) b);
		}
		return line.toString().trim();
	}

	@Test
	void stripeIdsAreKeptWhileTheirPageIsLicensed() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertEquals(200, admin.postJson("/app/api/objects/sfxStripeConfiguration",
				"{\"excessTransferId\":\"price_transfer\",\"additionalUsersId\":\"price_users\"}").statusCode());
		assertTrue(admin.get("/app/api/objects/sfxStripeConfiguration").body().contains("\"additionalUsersId\":\"price_users\""));
		// The settings page answers with a redirect to the dashboard, even though the API call
		// above stored the ids.
		assertTrue(admin.get("/app/ui/config/sfxStripeConfiguration").headers().firstValue("Location").orElse("")
				.endsWith("/app/ui/dashboard"));
	}
}
