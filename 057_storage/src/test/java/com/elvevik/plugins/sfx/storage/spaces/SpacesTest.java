/*
 * Exercises the Spaces file scheme against a local S3 server, reading objects back from the
 * prod-system bucket. Before each test an administrator points SpacesConfiguration at that
 * server's endpoint, and after each test a fresh template object replaces it. folder() creates a
 * virtual folder through the scheme, and configureFactory(folder) gives the files the tests write,
 * truncate, delete or upload in parts. The tests compare the summed SPACE_USED usage with its
 * value before each write, so leftovers from other tests do not matter. The last test checks the
 * default tenant allocation, the widget values and the redirect shown while the feature is
 * unlicensed.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.sfx.storage.spaces.ui.SpacesDashboardWidget;
import com.elvevik.plugins.ssh.vsftp.VirtualFolder;
import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.sftp.Multipart;

import java.util.Arrays;
import java.util.Random;

import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.s3.S3StandIn;

/**
 * Plan storage (feature "Spaces", not licensed here, so its folders are not mounted over SFTP):
 * its scheme's files in the tenant's bucket of the S3 stand-in with their space counted, S3 push's
 * multipart uploads under it, the tenant's allocation and the storage widget, tried behind the
 * check.
 */
@ProgramTest
class SpacesTest {

	/**
	 * Bucket where the tests look for written objects; every path is read back from it.
	 */
	static final String BUCKET = "prod-system";
	static final int MIB = 1024 * 1024;

	static S3StandIn s3;

	@LocalServerPort
	int port;

	@Autowired
	SpacesFileScheme scheme;

	@Autowired
	UsageService usageService;

	@Autowired
	SpaceAllocationService allocations;

	@Autowired
	TenantService tenantService;

	@Autowired
	SpacesDashboardWidget widget;

	@Autowired
	SystemSingletonObjectDatabase<SpacesConfiguration> configDb;

	@Autowired
	TemplateService templateService;

	@BeforeAll
	static void startS3() throws Exception {
		s3 = S3StandIn.start(0);
	}

	@AfterAll
	static void stopS3() {
		s3.stop();
	}

	@BeforeEach
	void settings() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The key and secret are fixed test values accepted by the local S3 server.
		var saved = browser.postJson("/app/api/objects/" + SpacesConfiguration.RESOURCE_KEY,
				"{\"endpoint\":\"" + s3.getEndpoint() + "\",\"key\":\"AKIDTEST\",\"secret\":\"secret\"}");
		assertEquals(200, saved.statusCode(), saved.body());
	}

	@AfterEach
	void restore() {
		configDb.saveObject(templateService.newObject(SpacesConfiguration.class));
	}

	VirtualFolder folder(boolean protect) {
		var path = new SpacesFolderPath();
		path.setDeleteProtection(protect);
		// The folder's destination uri becomes the object key prefix, and the first test expects
		// it to be 32 characters long.
		return scheme.createVirtualFolder("Plan", "/plan", path, null);
	}

	@Test
	void filesLandInTheTenantsBucketAndTheirSpaceIsCountedUntilTruncatedOrDeleted() throws Exception {
		var folder = folder(false);
		var root = folder.getPath().getDestinationUri();
		assertEquals(32, root.length());
		AbstractFile file = scheme.configureFactory(folder).getFile(root + "/notes.txt");
		var before = usageService.sum(SpaceReportingFile.SPACE_USED);
		var content = new byte[1000];
		// A fixed seed makes the random content the same on every run.
		new Random(3).nextBytes(content);

		try (var out = file.getOutputStream()) {
			out.write(content, 0, content.length);
		}
		assertArrayEquals(content, s3.get(BUCKET, root + "/notes.txt").content());
		assertEquals(before + 1000, usageService.sum(SpaceReportingFile.SPACE_USED));

		// Truncating empties the object and takes its size off the count, so the total goes from
		// before plus 1000 back to before.
		file.truncate();
		assertEquals(0, s3.get(BUCKET, root + "/notes.txt").content().length);
		assertEquals(before, usageService.sum(SpaceReportingFile.SPACE_USED));

		// Writing 400 bytes after the truncate counts 400, and deleting the file removes both the
		// object and its count.
		try (var out = file.getOutputStream()) {
			out.write(content, 0, 400);
		}
		assertEquals(before + 400, usageService.sum(SpaceReportingFile.SPACE_USED));
		assertTrue(file.delete(false));
		assertNull(s3.get(BUCKET, root + "/notes.txt"));
		assertEquals(before, usageService.sum(SpaceReportingFile.SPACE_USED));
	}

	@Test
	void multipartUploadGoesUpInFiveMiBPartsAndCompletes() throws Exception {
		var folder = folder(false);
		var file = scheme.configureFactory(folder).getFile(folder.getPath().getDestinationUri() + "/big.bin");
		var content = new byte[12 * MIB + 5];
		new Random(5).nextBytes(content);
		var before = usageService.sum(SpaceReportingFile.SPACE_USED);

		assertTrue(file.supportsMultipartTransfers());
		var transfer = file.startMultipartUpload(file);
		assertEquals(5L * MIB, transfer.getMinimumPartSize());
		// The content is 12 MiB plus 5 bytes. The first part covers 10 MiB from offset 0, and the
		// second covers the remaining 2 MiB plus 5 bytes from offset 10 MiB.
		var first = new Multipart(file, "first", 0, 10 * MIB);
		var second = new Multipart(file, "second", 10 * MIB, content.length - 10 * MIB);
		var firstOpen = transfer.openPart(first);
		var secondOpen = transfer.openPart(second);
		// The second part is written first to show that order does not matter: 32 full chunks of
		// 65536 bytes, then a last chunk of 5 bytes.
		for (int at = 10 * MIB; at < content.length; at += 65536) {
			secondOpen.write(content, at, Math.min(65536, content.length - at));
		}
		// 10 MiB is exactly 160 chunks of 65536 bytes, so no shorter last chunk is needed.
		for (int at = 0; at < 10 * MIB; at += 65536) {
			firstOpen.write(content, at, 65536);
		}
		secondOpen.close();
		// With one part still open, nothing has been stored yet; the object only appears once
		// every part is closed.
		assertNull(s3.get(BUCKET, transfer.getPath()));
		firstOpen.close();

		var stored = s3.get(BUCKET, transfer.getPath());
		assertArrayEquals(content, stored.content());
		// Two blocks of the first part, one of the second.
		assertTrue(stored.etag().endsWith("-3"), stored.etag());
		assertEquals(before + content.length, usageService.sum(SpaceReportingFile.SPACE_USED));
	}

	@Test
	void multipartUploadTakesPartsThatAreNotAMultipleOfFiveMiB() throws Exception {
		var folder = folder(false);
		var file = scheme.configureFactory(folder).getFile(folder.getPath().getDestinationUri() + "/six.bin");
		var content = new byte[12 * MIB + 5];
		new Random(6).nextBytes(content);
		var transfer = file.startMultipartUpload(file);
		// Parts a and b are 6 MiB each and part c is 5 bytes, covering the whole 12 MiB plus 5
		// bytes.
		var a = transfer.openPart(new Multipart(file, "a", 0, 6 * MIB));
		var b = transfer.openPart(new Multipart(file, "b", 6 * MIB, 6 * MIB));
		var c = transfer.openPart(new Multipart(file, "c", 12 * MIB, 5));
		a.write(content, 0, 6 * MIB);
		b.write(content, 6 * MIB, 6 * MIB);
		c.write(content, 12 * MIB, 5);
		a.close();
		b.close();
		c.close();
		var stored = s3.get(BUCKET, transfer.getPath());
		assertArrayEquals(content, stored.content());
		// The ETag ends in -3, so each 6 MiB part went up as a single block, even though 6 MiB is
		// not a multiple of the 5 MiB minimum.
		assertTrue(stored.etag().endsWith("-3"), stored.etag());
	}

	@Test
	void partWrittenPastItsLengthIsRefused() throws Exception {
		var folder = folder(false);
		var file = scheme.configureFactory(folder).getFile(folder.getPath().getDestinationUri() + "/over.bin");
		var transfer = file.startMultipartUpload(file);
		var part = transfer.openPart(new Multipart(file, "only", 0, 10));
		// The part was opened for 10 bytes, so writing 11 is refused with
		// PermissionDeniedException.
		assertThrows(com.sshtools.common.permissions.PermissionDeniedException.class, () -> part.write(new byte[11], 0, 11));
	}

	@Test
	void protectedFolderIsNotDeleted() {
		var folder = folder(true);
		// Configuring a folder that has delete protection marks it as a system folder. Deleting it
		// then fails with a message that names delete protection.
		scheme.configure(folder);
		assertTrue(folder.isSystem());
		var e = assertThrows(IllegalStateException.class, () -> scheme.delete(folder));
		assertTrue(e.getMessage().contains("delete protection"));
	}

	@Test
	void newTenantGetsTheDefaultAllocationAndTheWidgetShowsItBehindTheLicence() throws Exception {
		// The tenant is deleted in finally so it does not outlive the test even if the assertion
		// fails.
		var tenant = tenantService.createTenant("Spaces Co", "spaces.example.com", null);
		try {
			assertEquals("250GB", allocations.getSpaceForTenant(tenant).getTotalSpace());
		} finally {
			tenantService.deleteTenant(tenant);
		}

		// Spaces is not licensed here, so the scheme reports disabled and the widget does not ask
		// to be shown. Rendering it anyway still fills in a total of 250, and either 0 or 250 is
		// accepted as the remaining value.
		assertFalse(scheme.isEnabled());
		assertFalse(widget.wantsDisplay());
		var document = Document.createShell("");
		widget.renderWidget(document, document.body());
		assertEquals("250", document.getElementById("storageTotal").val());
		assertTrue(Arrays.asList("0", "250").contains(document.getElementById("storageRemaining").val()));
		assertEquals("cloudStorage.usage", widget.getName());

		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var page = browser.get("/app/ui/config/" + SpacesConfiguration.RESOURCE_KEY);
		// While unlicensed, the configuration page answers with a redirect rather than the form.
		assertEquals(302, page.statusCode());
	}
}
