/*
 * Contract for managing the server's system certificate. Implementations report the current
 * certificate, create a self-signed one for an X.500 subject, and replace it from PEM streams or
 * from a private key plus certificate streams. The many checked exceptions let callers tell bad
 * passphrases, unreadable formats and key/certificate mismatches apart from keystore or I/O
 * failures.
 */
package com.elvevik.plugins.certificates;

import com.elvevik.api.x509.FileFormatException;
import com.elvevik.api.x509.InvalidPassphraseException;
import com.elvevik.api.x509.MismatchedCertificateException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public interface CertificateService {

	String RESOURCE_KEY = "certificate";

	ParsedCertificate systemCertificate();

	/**
	 * Builds a self-signed certificate from the given subject fields; a mismatch between key and
	 * certificate is reported as MismatchedCertificateException.
	 */
	CSREntity generateSelfSigned(X500NameEntity subject)
			throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException,
			MismatchedCertificateException;

	void importPEM(InputStream certificate, String passphrase, InputStream chain, InputStream intermediate)
			throws CertificateException, InvalidPassphraseException, FileFormatException, IOException,
			KeyStoreException, NoSuchAlgorithmException, MismatchedCertificateException;

	void importCertificate(InputStream privateKey, InputStream certificates) throws CertificateException,
			InvalidPassphraseException, FileFormatException, IOException, KeyStoreException, NoSuchAlgorithmException,
			MismatchedCertificateException, UnrecoverableKeyException, NoSuchProviderException;

	/**
	 * Treats the certificate as the default when its subject common name is exactly localhost;
	 * CertificateMonitor uses this to warn even when expiry is far off.
	 */
	default boolean isDefaultCertificate() {
		return systemCertificate().getSubjectName().getCommonName().equals("localhost");
	}
}
