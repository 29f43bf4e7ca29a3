/*
 * Tests the SSH server end to end with an Apache MINA SSHD client. Each test first saves a new
 * interface through the web objects API on a free local port, which makes the server listen. The
 * test then connects as a program user and checks password sign-in, key sign-in, refusals, shell
 * commands and the version string.
 */
package com.elvevik.plugins.sshd;

import static com.elvevik.api.app.TestIO.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.builtin.BuiltinUserDatabase;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.time.Duration;
import java.util.EnumSet;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The program's SSH server as an SSH client meets it: an interface saved through the objects API
 * listens; program users sign in by password or by a key they hold, and the shell runs commands.
 */
@ProgramTest
class SSHServerTest {

	/**
	 * One client is shared by every test and started once. Each test opens its own sessions.
	 */
	static SshClient client;

	@LocalServerPort
	int port;

	@Autowired
	BuiltinUserDatabase users;

	@Autowired
	SSHDService sshd;

	@BeforeAll
	static void startClient() {
		client = SshClient.setUpDefaultClient();
		// Without default keys, the client offers only the identities a test adds to the session.
		client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
		client.start();
	}

	@AfterAll
	static void stopClient() {
		client.stop();
	}

	int listeningInterface() throws Exception {
		int sshPort;
		// Binding port 0 yields a free port. The socket closes before the interface is saved so
		// the server can bind that port.
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// Saving through the API calls saveOrUpdate, which starts the listener. A 200 response
		// therefore means the port is already listening.
		var saved = browser.postJson("/app/api/objects/sshInterface",
				"{\"name\":\"Test\",\"addressToBind\":\"127.0.0.1\",\"portToBind\":" + sshPort + "}");
		assertEquals(200, saved.statusCode(), saved.body());
		return sshPort;
	}

	ClientSession connect(int sshPort, String username) throws Exception {
		return client.connect(username, "127.0.0.1", sshPort).verify(Duration.ofSeconds(10)).getSession();
	}

	@Test
	void userSignsInByPasswordAndRunsCommands() throws Exception {
		var sshPort = listeningInterface();
		users.createUser("sshbob", "Bob", "bob@example.com", "bob-password".toCharArray(), false);
		try (var session = connect(sshPort, "sshbob")) {
			session.addPasswordIdentity("bob-password");
			session.auth().verify(Duration.ofSeconds(10));
			// help lists the installed commands. "devices" is expected among them for this user.
			assertTrue(exec(session, "help").contains("devices"));
			assertTrue(exec(session, "no-such-command").contains("no-such-command: command not found"));
		}
	}

	@Test
	void versionCommentsAreSentToNewConnections() throws Exception {
		var sshPort = listeningInterface();
		// The comments are set after the listener has started, which exercises the update that
		// SSHDServiceImpl makes to running listeners.
		sshd.setSoftwareVersionComments("TESTTAG");
		try (var session = connect(sshPort, "admin")) {
			// Waiting for the auth stage ensures the version exchange is over before the server's
			// version is read.
			session.waitFor(EnumSet.of(ClientSession.ClientSessionEvent.WAIT_AUTH), Duration.ofSeconds(10));
			// The server version line carries comments after a space, for example "SSH-2.0-…
			// TESTTAG".
			assertTrue(session.getServerVersion().endsWith(" TESTTAG"), session.getServerVersion());
		} finally {
			// The empty value is pushed to every listener, so later connections send no tag.
			sshd.setSoftwareVersionComments("");
		}
	}

	@Test
	void wrongPasswordOrUnknownUserIsRefused() throws Exception {
		var sshPort = listeningInterface();
		try (var session = connect(sshPort, "admin")) {
			session.addPasswordIdentity("not-the-password");
			// This passes if authentication times out or completes without success.
			assertFalse(session.auth().await(Duration.ofSeconds(10)) && session.isAuthenticated());
		}
		// The password is right but no user is named "nobody", so tryAs throws and both
		// authenticators answer false.
		try (var session = connect(sshPort, "nobody")) {
			session.addPasswordIdentity(ProgramTest.ADMIN_PASSWORD);
			assertFalse(session.auth().await(Duration.ofSeconds(10)) && session.isAuthenticated());
		}
	}

	@Test
	void userSignsInWithARegisteredKeyOnly() throws Exception {
		var sshPort = listeningInterface();
		KeyPair registered = KeyUtils.generateKeyPair("ssh-ed25519", 256);
		KeyPair other = KeyUtils.generateKeyPair("ssh-ed25519", 256);
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The key is registered while signed in as admin, and the text after the key is an
		// ordinary key comment.
		var saved = browser.postJson("/app/api/objects/authorizedKeys",
				"{\"name\":\"laptop\",\"publicKey\":\"" + PublicKeyEntry.toString(registered.getPublic()) + " me@laptop\"}");
		assertEquals(200, saved.statusCode(), saved.body());

		try (var session = connect(sshPort, "admin")) {
			// No authorized-key database lists this key, so it is refused.
			session.addPublicKeyIdentity(other);
			assertFalse(session.auth().await(Duration.ofSeconds(10)) && session.isAuthenticated());
		}
		try (var session = connect(sshPort, "admin")) {
			session.addPublicKeyIdentity(registered);
			session.auth().verify(Duration.ofSeconds(10));
			assertTrue(session.isAuthenticated());
		}
	}
}
