/*
 * Runs the program against an S3StandIn server that is started once per class with an attachments
 * bucket and a certificate bucket. Before each test, the admin saves the storage settings through
 * the objects API, and a system property selects the storage provider by UUID. After each test,
 * the property is cleared and a fresh default settings object overwrites the saved one, so no
 * configuration leaks between tests. One test pushes a large attachment through the platform file
 * service and checks the bucket directly. The other writes PEM files into the certificate bucket
 * with plain HTTP PUTs and loads them as a key store.
 */
package com.elvevik.plugins.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.files.FileAttachmentService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.certificates.TestCertificates;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import stubs.s3.S3StandIn;

/**
 * Attachments kept in an S3-compatible bucket (the S3 stand-in) through the platform's file
 * service, once the settings name the endpoint and bucket and the file service is set to this
 * storage; and certificates read from the certificate bucket.
 */
@ProgramTest
class S3CompatibleStorageTest {

	/**
	 * The provider UUID the file service is told to use; the created attachment's provider must
	 * report the same value.
	 */
	static final String STORAGE = "425ff249-45c6-4d40-a8a8-ed75fee4cbf4";
	/**
	 * The certificate bucket, created at start-up and used as the path prefix for the direct PUTs
	 * in put.
	 */
	static final String CERTIFICATES = "elvevik-ssl-certificates";

	static S3StandIn s3;

	@LocalServerPort
	int port;

	@Autowired
	FileAttachmentService fileService;

	@Autowired
	S3CompatibleStorage storage;

	@Autowired
	SystemSingletonObjectDatabase<S3CompatibleStorageConfig> configDb;

	@Autowired
	TemplateService templateService;

	@BeforeAll
	static void startS3() throws Exception {
		// Port 0 leaves the choice of port to the server; both buckets exist before any test runs.
		s3 = S3StandIn.start(0, "attachments", CERTIFICATES);
	}

	@AfterAll
	static void stopS3() {
		s3.stop();
	}

	@BeforeEach
	void settings() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/" + S3CompatibleStorageConfig.RESOURCE_KEY,
				"{\"endpointUrl\":\"" + s3.getEndpoint() + "\",\"region\":\"eu-north-1\",\"accessKey\":\"AKIDTEST\","
						+ "\"secretKey\":\"secret\",\"bucket\":\"attachments\"}");
		assertEquals(200, saved.statusCode(), saved.body());
		// Routes new attachments to this storage for the current test only; restore clears it
		// again.
		System.setProperty("elvevik.files.storage", STORAGE);
	}

	@AfterEach
	void restore() {
		System.clearProperty("elvevik.files.storage");
		// Saving a newly built default object overwrites the singleton and drops the endpoint,
		// keys and bucket saved in settings.
		configDb.saveObject(templateService.newObject(S3CompatibleStorageConfig.class));
	}

	@Test
	void largeAttachmentIsStoredInPartsReadAndDeletedInTheBucket() throws Exception {
		// 12 MiB plus 17 bytes: with parts of at most 5 MiB, that is 5 + 5 + (2 MiB + 17), so
		// exactly three parts, the last one shorter.
		var content = new byte[12 * 1024 * 1024 + 17];
		// A fixed seed gives the same content on every run.
		new Random(7).nextBytes(content);

		var att = fileService.createAttachment(new ByteArrayInputStream(content), "big.bin", "application/octet-stream",
				"attachments", "comments");

		assertEquals(STORAGE, att.getProvider().getUuid());
		assertEquals(content.length, att.getSize());
		// The recorded hash is the MD5 hex of the whole content, not of any single part.
		assertEquals(DigestUtils.md5Hex(content), att.getHash());
		// The object key is system/attachments/<uuid>/, trailing slash included.
		var key = "system/attachments/" + att.getUuid() + "/";
		var stored = s3.get("attachments", key);
		assertArrayEquals(content, stored.content());
		// Three parts of at most 5 MiB went up.
		assertEquals("-3", stored.etag().substring(stored.etag().indexOf('-')));
		// Reads back through the file service, so the provider's read path is tested as well as
		// the bytes in the bucket.
		try (var in = fileService.getAttachmentContent(att.getUuid())) {
			assertArrayEquals(content, in.readAllBytes());
		}

		fileService.deleteAttachment(att);
		// After deletion, nothing is left at the key, so get returns null.
		assertNull(s3.get("attachments", key));
		// Reading the deleted content straight from the storage throws the SDK's
		// NoSuchKeyException; close runs only if a stream came back.
		assertThrows(NoSuchKeyException.class, () -> storage.getAttachmentContent(att.getUuid()).close());
	}

	@Test
	void certificateKeyStoreIsLoadedFromTheLiveFolderOfTheName() throws Exception {
		var ca = TestCertificates.ca("CN=Bucket Test CA");
		var keys = TestCertificates.keys();
		// A wildcard certificate valid for 90 days, signed by the test CA.
		var certificate = TestCertificates.issue(ca, "CN=*.bucket.example.test", keys.getPublic(), Duration.ofDays(90));
		// Files sit at live/<name>/privkey.pem and fullchain.pem. The folder for
		// *.bucket.example.test is bucket.example.test, with the leading *. dropped.
		put("live/bucket.example.test/privkey.pem", TestCertificates.pem(keys.getPrivate()));
		put("live/bucket.example.test/fullchain.pem", TestCertificates.pem(certificate, ca.certificate()));

		// The alias and password given here are the ones the entry is read back with below.
		KeyStore store = storage.loadCertificate("*.bucket.example.test", "server", "changeit".toCharArray());

		assertNotNull(store);
		assertEquals(keys.getPrivate(), store.getKey("server", "changeit".toCharArray()));
		assertArrayEquals(new Object[] { certificate, ca.certificate() }, store.getCertificateChain("server"));
		// A name with no live folder gives null rather than an exception.
		assertNull(storage.loadCertificate("missing.example.test", "server", "changeit".toCharArray()));
	}

	/**
	 * Writes straight to the server with an unsigned HTTP PUT to endpoint/bucket/key. This
	 * bypasses the storage class, so the test controls exactly what the bucket holds; any status
	 * but 200 fails.
	 */
	private static void put(String key, byte[] content) throws Exception {
		var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s3.getEndpoint() + "/" + CERTIFICATES + "/" + key))
				.PUT(HttpRequest.BodyPublishers.ofByteArray(content)).build(), HttpResponse.BodyHandlers.discarding());
		assertEquals(200, response.statusCode());
	}
}
