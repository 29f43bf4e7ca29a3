package com.elvevik.plugins.certificates;

import com.elvevik.api.x509.FileFormatException;
import com.elvevik.api.x509.InvalidPassphraseException;
import com.elvevik.api.x509.MismatchedCertificateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The server's certificate, kept in the web server's keyring: self-signed ones made here, and
 * keys and certificates imported from PEM files.
 */
@Service
public class CertificateServiceImpl implements CertificateService {

	static final int SELF_SIGNED_DAYS = 365;

	@Autowired
	private ServerKeyring keyring;

	@Override
	public ParsedCertificate systemCertificate() {
		try {
			return new ParsedCertificate(keyring.getChain()[0]);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Installs a new key with a certificate of the subject signed by itself, and gives the request
	 * for a CA to sign the same key under the same name.
	 */
	@Override
	public CSREntity generateSelfSigned(X500NameEntity subject) throws IOException, CertificateException,
			KeyStoreException, NoSuchAlgorithmException, MismatchedCertificateException {
		if (StringUtils.isBlank(subject.getCommonName())) {
			throw new CertificateException("The subject needs a common name");
		}
		var name = CertificateTools.toX500Name(subject);
		try {
			var keys = CertificateTools.newKeyPair();
			var certificate = CertificateTools.selfSigned(name, keys, SELF_SIGNED_DAYS);
			var csr = CertificateTools.csr(name, keys);
			keyring.install(keys.getPrivate(), certificate);
			return new CSREntity(csr);
		} catch (NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e.getMessage(), e);
		}
	}

	/**
	 * Installs a PEM private key (opened with the passphrase where it is encrypted) with its PEM
	 * certificate and the CA bundle that issued it.
	 */
	@Override
	public void importPEM(InputStream privateKey, String passphrase, InputStream certificate, InputStream caBundle)
			throws CertificateException, InvalidPassphraseException, FileFormatException, IOException,
			KeyStoreException, NoSuchAlgorithmException, MismatchedCertificateException {
		install(CertificateTools.readPrivateKey(privateKey, passphrase), CertificateTools.readCertificates(certificate),
				CertificateTools.readCertificates(caBundle));
	}

	/**
	 * Installs a PEM certificate issued for the key the server holds (one signed from its request),
	 * with the CA bundle that issued it.
	 */
	@Override
	public void importCertificate(InputStream certificate, InputStream caBundle) throws CertificateException,
			InvalidPassphraseException, FileFormatException, IOException, KeyStoreException, NoSuchAlgorithmException,
			MismatchedCertificateException {
		install(keyring.getPrivateKey(), CertificateTools.readCertificates(certificate),
				CertificateTools.readCertificates(caBundle));
	}

	private void install(PrivateKey key, List<X509Certificate> certificates, List<X509Certificate> caBundle)
			throws MismatchedCertificateException, IOException, KeyStoreException {
		var certificate = certificates.get(0);
		if (!CertificateTools.matches(key, certificate.getPublicKey())) {
			throw new MismatchedCertificateException("The certificate is not the one of the private key");
		}
		var bundle = new ArrayList<>(certificates.subList(1, certificates.size()));
		bundle.addAll(caBundle);
		keyring.install(key, CertificateTools.chain(certificate, bundle));
	}
}
