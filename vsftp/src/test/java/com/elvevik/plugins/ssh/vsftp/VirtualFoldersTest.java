package com.elvevik.plugins.ssh.vsftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.builtin.BuiltinUserDatabase;
import com.elvevik.plugins.sfx.push.s3.S3PushSchemeAdapter;
import com.elvevik.plugins.sfx.storage.spaces.SpacesFileScheme;
import com.elvevik.plugins.sfx.storage.spaces.SpacesFolderPath;
import com.elvevik.plugins.ssh.vsftp.schemes.S3FileScheme;
import com.elvevik.plugins.ssh.vsftp.schemes.S3FolderCredentials;
import com.elvevik.plugins.ssh.vsftp.schemes.S3FolderPath;
import com.sshtools.synergy.s3.S3AbstractFileFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.s3.S3StandIn;

/**
 * A user's virtual folders as an SFTP client meets them on the program's SSH server: an S3 folder
 * shows its bucket; the folders of a scheme that is not enabled (Spaces, unlicensed) are not there.
 */
@ProgramTest
class VirtualFoldersTest {

	static S3StandIn s3;
	static SshClient client;

	@LocalServerPort
	int port;

	@Autowired
	BuiltinUserDatabase users;

	@Autowired
	UserService userService;

	@Autowired
	TenantAwareObjectDatabase<Object> database;

	@Autowired
	S3FileScheme s3Scheme;

	@Autowired
	SpacesFileScheme spacesScheme;

	@Autowired
	S3PushSchemeAdapter pushAdapter;

	@BeforeAll
	static void start() throws Exception {
		s3 = S3StandIn.start(0, "team-files");
		client = SshClient.setUpDefaultClient();
		// With no key identities offered, each session authenticates only by the password that
		// signIn adds.
		client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
		client.start();
	}

	@AfterAll
	static void stop() {
		client.stop();
		s3.stop();
	}

	/**
	 * Each call saves a new interface on a port of its own and returns that port.
	 */
	int listeningInterface() throws Exception {
		int sshPort;
		// Port 0 takes any free port; the socket is closed before the post so the program can bind
		// that port.
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/sshInterface",
				"{\"name\":\"Files\",\"addressToBind\":\"127.0.0.1\",\"portToBind\":" + sshPort + "}");
		assertEquals(200, saved.statusCode(), saved.body());
		return sshPort;
	}

	VirtualFolder s3Folder(String mountPath, String bucket) {
		var path = new S3FolderPath();
		path.setBucket(bucket);
		var creds = new S3FolderCredentials();
		creds.setEndpoint(s3.getEndpoint());
		creds.setAccessKey("AKIDTEST");
		creds.setSecretKey("secret");
		return s3Scheme.createVirtualFolder("Team files", mountPath, path, creds);
	}

	ClientSession signIn(int sshPort, String username, String password) throws IOException {
		// Connection and authentication each wait up to ten seconds; the caller closes the
		// session.
		var session = client.connect(username, "127.0.0.1", sshPort).verify(Duration.ofSeconds(10)).getSession();
		session.addPasswordIdentity(password);
		session.auth().verify(Duration.ofSeconds(10));
		return session;
	}

	static List<String> names(SftpClient sftp, String dir) throws IOException {
		var names = new ArrayList<String>();
		sftp.readDir(dir).forEach(e -> names.add(e.getFilename()));
		return names;
	}

	@Test
	void fileWrittenOverSftpLandsInTheFoldersBucketAndIsReadBack() throws Exception {
		var sshPort = listeningInterface();
		users.createUser("sftpcarol", "Carol", "carol@example.com", "carol-password".toCharArray(), false);
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The folder's users list holds Carol's UUID, which is what isAssigned in
		// VirtualFileServiceImpl matches on.
		var saved = browser.postJson("/app/api/objects/s3Folder", "{\"name\":\"Team files\",\"mountPath\":\"/team\","
				+ "\"path\":{\"bucket\":\"team-files\"},\"credentials\":{\"endpoint\":\"" + s3.getEndpoint()
				+ "\",\"accessKey\":\"AKIDTEST\",\"secretKey\":\"secret\"},\"users\":[{\"uuid\":\""
				+ userService.getUser("sftpcarol").getUuid() + "\"}]}");
		assertEquals(200, saved.statusCode(), saved.body());
		// The line is 18 bytes, so 5000 copies make 90,000 bytes.
		var content = "quarterly figures\n".repeat(5000).getBytes(StandardCharsets.UTF_8);

		try (var session = signIn(sshPort, "sftpcarol", "carol-password");
				var sftp = SftpClientFactory.instance().createSftpClient(session)) {
			// The mount path /team shows as the entry team at the root.
			assertTrue(names(sftp, "/").contains("team"));
			sftp.mkdir("/team/reports");
			try (var out = sftp.write("/team/reports/q1.txt")) {
				out.write(content);
			}
			// The SFTP path /team/reports/q1.txt lands in bucket team-files under the key
			// reports/q1.txt, so the mount prefix is dropped. Because the push adapter extends the
			// S3 scheme, the service built this mount's factory from an adapter rather than from
			// the scheme.
			assertArrayEquals(content, s3.get("team-files", "reports/q1.txt").content());
			try (var in = sftp.read("/team/reports/q1.txt")) {
				assertArrayEquals(content, in.readAllBytes());
			}
			// The size that stat reads back is the 90,000 bytes written.
			assertEquals(content.length, sftp.stat("/team/reports/q1.txt").getSize());
			assertTrue(names(sftp, "/team/reports").contains("q1.txt"));

			sftp.remove("/team/reports/q1.txt");
			assertEquals(null, s3.get("team-files", "reports/q1.txt"));
			// Files are kept in folders only, not beside them.
			assertThrows(IOException.class, () -> sftp.write("/loose.txt").close());
		}
	}

	@Test
	void foldersOfOthersAndOfSchemesNotEnabledAreNotShown() throws Exception {
		var sshPort = listeningInterface();
		users.createUser("sftpdan", "Dan", "dan@example.com", "dan-password".toCharArray(), false);
		// This folder has no users or roles set, and the test expects it to be hidden from Dan.
		database.saveOrUpdate(s3Folder("/not-dans", "team-files"));
		// The Spaces folder is assigned to Dan but must still be hidden, since the service skips
		// the folders of a scheme that is not enabled before it checks assignment.
		var plan = spacesScheme.createVirtualFolder("Plan", "/plan", new SpacesFolderPath(), null);
		plan.setUsers(List.of(userService.getUser("sftpdan")));
		database.saveOrUpdate(plan);

		assertFalse(spacesScheme.isEnabled());
		try (var session = signIn(sshPort, "sftpdan", "dan-password");
				var sftp = SftpClientFactory.instance().createSftpClient(session)) {
			// Entries starting with a dot, such as . and .., are dropped before the root is
			// expected to be empty.
			assertEquals(List.of(), names(sftp, "/").stream().filter(n -> !n.startsWith(".")).toList());
		}
	}

	@Test
	void s3PushExtendsOnlyTheS3SchemesAndLeavesTheirFactoryPlainWhileUnlicensed() throws Exception {
		assertTrue(pushAdapter.isExtending(s3Scheme));
		assertFalse(pushAdapter.isExtending(spacesScheme));
		// This is the factory the service mounts for S3 folders, since it asks extending adapters
		// before the scheme.
		assertInstanceOf(S3AbstractFileFactory.class, pushAdapter.configureFactory(s3Scheme, s3Folder("/push", "team-files")));
	}
}
