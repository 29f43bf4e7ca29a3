package com.elvevik.plugins.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.x509.FileFormatException;
import com.elvevik.api.x509.InvalidPassphraseException;
import com.elvevik.api.x509.MismatchedCertificateException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the certificate service refuses, and the keystore it keeps.
 */
@ProgramTest
class CertificateServiceTest {

	@Autowired
	CertificateService certificateService;

	@Autowired
	ServerKeyring keyring;

	@Test
	void badKeyFilesAreRefusedAndNothingChanges() throws Exception {
		var ca = TestCertificates.ca("CN=Rules Test CA");
		var keys = TestCertificates.keys();
		var certificate = TestCertificates.pem(TestCertificates.issue(ca, "CN=rules.example.test", keys.getPublic(),
				Duration.ofDays(90)));
		var bundle = TestCertificates.pem(ca.certificate());
		var encrypted = TestCertificates.encryptedPem(keys.getPrivate(), "right");
		var before = keyring.getChain()[0];

		assertThrows(InvalidPassphraseException.class, () -> certificateService.importPEM(in(encrypted), "wrong",
				in(certificate), in(bundle)));
		assertThrows(InvalidPassphraseException.class, () -> certificateService.importPEM(in(encrypted), "",
				in(certificate), in(bundle)));
		assertThrows(FileFormatException.class, () -> certificateService.importPEM(in(certificate), null,
				in(certificate), in(bundle)));
		assertThrows(FileFormatException.class, () -> certificateService.importPEM(
				in("-----BEGIN PRIVATE KEY-----\nnot base64 at all!\n-----END PRIVATE KEY-----\n".getBytes(StandardCharsets.US_ASCII)),
				null, in(certificate), in(bundle)));
		assertEquals(before, keyring.getChain()[0]);
	}

	@Test
	void certificatesThatDoNotBelongAreRefused() throws Exception {
		var ca = TestCertificates.ca("CN=Rules Test CA");
		var otherCa = TestCertificates.ca("CN=Other Test CA");
		var keys = TestCertificates.keys();
		var certificate = TestCertificates.pem(TestCertificates.issue(ca, "CN=rules.example.test", keys.getPublic(),
				Duration.ofDays(90)));
		var before = keyring.getChain()[0];

		// Issued by a CA that the bundle does not hold.
		assertThrows(MismatchedCertificateException.class, () -> certificateService.importPEM(
				in(TestCertificates.pem(keys.getPrivate())), null, in(certificate), in(TestCertificates.pem(otherCa.certificate()))));
		// Uploaded for a key other than the server's.
		assertThrows(MismatchedCertificateException.class, () -> certificateService.importCertificate(in(certificate),
				in(TestCertificates.pem(ca.certificate()))));
		assertEquals(before, keyring.getChain()[0]);
	}

	@Test
	void keystoreIsMadeWhereAbsentAndReadBack(@TempDir Path dir) throws Exception {
		var file = dir.resolve("conf/keystore.p12");
		var made = new ServerKeyring(file.toString(), "secret");
		var holder = made.find(KeyType.PRIVATE_KEY_AND_CERTIFICATE).orElseThrow();
		assertTrue(Files.exists(file));
		assertEquals("localhost", new ParsedCertificate(made.getChain()[0]).getSubjectName().getCommonName());
		assertTrue(made.find(KeyType.CA).isEmpty());

		var ca = TestCertificates.ca("CN=Keyring Test CA");
		var leaf = TestCertificates.issue(ca, "CN=keyring.example.test", holder.chain()[0].getPublicKey(), Duration.ofDays(90));
		var changes = new AtomicInteger();
		made.onChange(changes::incrementAndGet);
		made.install((java.security.PrivateKey) holder.key(), leaf, ca.certificate());
		assertEquals(1, changes.get());

		var again = new ServerKeyring(file.toString(), "secret");
		assertEquals(leaf, again.find(KeyType.CERTIFICATE).orElseThrow().chain()[0]);
		assertEquals(ca.certificate(), again.find(KeyType.CA).orElseThrow().chain()[0]);
		assertEquals(holder.key(), again.find(KeyType.PRIVATE_KEY).orElseThrow().key());
	}

	private static InputStream in(byte[] bytes) {
		return new ByteArrayInputStream(bytes);
	}
}
