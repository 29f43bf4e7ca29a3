/*
 * Static helpers built on Bouncy Castle and the JCA. They make 2048-bit RSA key pairs and build
 * X.500 names from an entity's non-blank fields. They sign self-signed certificates and PKCS#10
 * requests with SHA-256, and read private keys and certificates out of PEM text. matches and chain
 * check an imported certificate against a key and order a bundle into an issuer chain; both rest
 * on real signature checks, not on names alone. One shared SecureRandom supplies key generation,
 * certificate serials and the test data for matches.
 */
package com.elvevik.plugins.certificates;

import com.elvevik.api.x509.FileFormatException;
import com.elvevik.api.x509.InvalidPassphraseException;
import com.elvevik.api.x509.MismatchedCertificateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Key pairs, self-signed certificates, certificate requests and PEM files, with Bouncy Castle.
 */
public class CertificateTools {

	/**
	 * Passed only to the two PEM key decryptors; signing and certificate conversion use the
	 * default JCA lookups.
	 */
	private static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static KeyPair newKeyPair() throws GeneralSecurityException {
		var generator = KeyPairGenerator.getInstance("RSA");
		// The public exponent is left to the provider's default.
		generator.initialize(2048, RANDOM);
		return generator.generateKeyPair();
	}

	/**
	 * The name of the entity's non-blank parts.
	 */
	public static X500Name toX500Name(X500NameEntity name) {
		// The parts are added from country down to common name, and the name's RDNs keep that
		// order, e.g. C=NO, O=Example, CN=host.
		var builder = new X500NameBuilder(BCStyle.INSTANCE);
		add(builder, BCStyle.C, name.getCountry());
		add(builder, BCStyle.ST, name.getState());
		add(builder, BCStyle.L, name.getLocality());
		add(builder, BCStyle.O, name.getOrganization());
		add(builder, BCStyle.OU, name.getOrganizationalUnit());
		add(builder, BCStyle.CN, name.getCommonName());
		return builder.build();
	}

	private static void add(X500NameBuilder builder, ASN1ObjectIdentifier oid, String value) {
		// Blank parts are left out and the others are trimmed, so " web " becomes "web"; an entity
		// with every part blank gives an empty name.
		if (StringUtils.isNotBlank(value)) {
			builder.addRDN(oid, value.trim());
		}
	}

	/**
	 * A certificate of the subject signed by its own key, valid from now for the given days, naming
	 * the common name (if any) as its DNS name.
	 */
	public static X509Certificate selfSigned(X500Name subject, KeyPair keys, int days)
			throws GeneralSecurityException, IOException {
		var now = Instant.now();
		// The serial is a random non-negative number of up to 64 bits. The start is set five
		// minutes back so that clocks slightly behind this one already accept the certificate.
		// With days = 365 it expires 365 days from now. Issuer and subject are the same name.
		var builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, RANDOM),
				Date.from(now.minus(Duration.ofMinutes(5))), Date.from(now.plus(Duration.ofDays(days))), subject,
				keys.getPublic());
		var cn = X500NameEntity.rdnVal(subject.getRDNs(BCStyle.CN));
		// With a common name, a non-critical subjectAlternativeName carries it as a DNS name, so
		// CN=localhost also gives DNS:localhost.
		if (cn.isPresent()) {
			builder.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.dNSName, cn.get())));
		}
		// Signed with the pair's own private key, then converted from the Bouncy Castle holder
		// into a JCA certificate.
		return certificate(builder.build(signer(keys.getPrivate())));
	}

	/**
	 * A PKCS#10 certificate request of the subject for the key pair, as PEM.
	 */
	public static String csr(X500Name subject, KeyPair keys) throws GeneralSecurityException, IOException {
		// The request holds only the subject and public key, with no extensions, and is signed
		// with the private key to show that the key is held.
		return toPem(new JcaPKCS10CertificationRequestBuilder(subject, keys.getPublic()).build(signer(keys.getPrivate())));
	}

	private static ContentSigner signer(PrivateKey key) throws GeneralSecurityException {
		try {
			return new JcaContentSignerBuilder(signatureAlgorithm(key)).build(key);
		} catch (OperatorCreationException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	private static String signatureAlgorithm(PrivateKey key) {
		// Only "EC" is told apart; every other algorithm name gets SHA256withRSA.
		return key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
	}

	private static X509Certificate certificate(X509CertificateHolder holder) throws CertificateException {
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	public static String toPem(Object object) throws IOException {
		var out = new StringWriter();
		// The writer is closed before the buffer is read, so the PEM text is complete.
		try (var writer = new JcaPEMWriter(out)) {
			writer.writeObject(object);
		}
		return out.toString();
	}

	/**
	 * The first private key of a PEM file: PKCS#1, SEC1 or PKCS#8, plain or encrypted with the
	 * passphrase.
	 */
	public static PrivateKey readPrivateKey(InputStream in, String passphrase)
			throws IOException, FileFormatException, InvalidPassphraseException {
		var converter = new JcaPEMKeyConverter();
		// Objects are taken in file order and the first key object of any kind is used;
		// certificates and other objects before it are skipped.
		for (var object : readPem(in)) {
			if (object instanceof PEMKeyPair pair) {
				return converter.getKeyPair(pair).getPrivate();
			} else if (object instanceof PrivateKeyInfo info) {
				return converter.getPrivateKey(info);
			} else if (object instanceof PEMEncryptedKeyPair || object instanceof PKCS8EncryptedPrivateKeyInfo) {
				// Checked before decrypting so that a missing passphrase gets its own message
				// instead of a decryption failure.
				if (StringUtils.isEmpty(passphrase)) {
					throw new InvalidPassphraseException("The private key needs its passphrase");
				}
				try {
					// PEMEncryptedKeyPair is the OpenSSL form with encryption headers; the other
					// encrypted form is PKCS#8 "ENCRYPTED PRIVATE KEY".
					if (object instanceof PEMEncryptedKeyPair pair) {
						return converter.getKeyPair(pair.decryptKeyPair(
								new JcePEMDecryptorProviderBuilder().setProvider(BC).build(passphrase.toCharArray()))).getPrivate();
					}
					return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(
							new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(passphrase.toCharArray())));
				} catch (Exception e) {
					throw new InvalidPassphraseException("The passphrase does not open the private key");
				}
			}
		}
		// Reached when the file holds no key object at all, including when the file is empty.
		throw new FileFormatException("No private key in the file");
	}

	/**
	 * The certificates of a PEM file, in their order there.
	 */
	public static List<X509Certificate> readCertificates(InputStream in)
			throws IOException, FileFormatException, CertificateException {
		var certificates = new ArrayList<X509Certificate>();
		for (var object : readPem(in)) {
			// Other objects, such as a key in the same file, are ignored, so one combined PEM file
			// can serve as the certificate file.
			if (object instanceof X509CertificateHolder holder) {
				certificates.add(certificate(holder));
			}
		}
		if (certificates.isEmpty()) {
			throw new FileFormatException("No certificate in the file");
		}
		return certificates;
	}

	private static List<Object> readPem(InputStream in) throws IOException, FileFormatException {
		var objects = new ArrayList<>();
		// PEM is base64 text with ASCII headers, so the stream is read as US-ASCII.
		try (var parser = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
			for (Object object; (object = parser.readObject()) != null;) {
				objects.add(object);
			}
		} catch (IOException | RuntimeException e) {
			throw new FileFormatException("Not a PEM file: " + e.getMessage());
		}
		return objects;
	}

	/**
	 * Whether the private key is the one of the public key: a signature made with one verifies with
	 * the other.
	 */
	public static boolean matches(PrivateKey privateKey, PublicKey publicKey) {
		// Different algorithm names, e.g. an RSA key and an EC certificate, return false without
		// signing anything.
		if (!privateKey.getAlgorithm().equals(publicKey.getAlgorithm())) {
			return false;
		}
		try {
			// Fresh random data is used on each call, and the signature algorithm follows the
			// private key.
			var data = new byte[32];
			RANDOM.nextBytes(data);
			var signature = Signature.getInstance(signatureAlgorithm(privateKey));
			signature.initSign(privateKey);
			signature.update(data);
			var signed = signature.sign();
			signature.initVerify(publicKey);
			signature.update(data);
			return signature.verify(signed);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * The certificate followed by its issuers taken from the bundle, as far as the bundle goes. A
	 * certificate that is not self-signed must have its issuer there.
	 */
	public static X509Certificate[] chain(X509Certificate certificate, List<X509Certificate> bundle)
			throws MismatchedCertificateException {
		var chain = new ArrayList<X509Certificate>();
		chain.add(certificate);
		var current = certificate;
		while (!issuedBy(current, current)) {
			X509Certificate next = null;
			for (var candidate : bundle) {
				// Skipping certificates already in the chain stops loops between certificates that
				// issue each other, and drops a certificate listed twice.
				if (!chain.contains(candidate) && issuedBy(current, candidate)) {
					next = candidate;
					break;
				}
			}
			if (next == null) {
				break;
			}
			chain.add(next);
			current = next;
		}
		// Only a certificate that is not self-signed and has no issuer at all in the bundle is
		// refused; a self-signed certificate alone gives a chain of one.
		if (chain.size() == 1 && !issuedBy(certificate, certificate)) {
			throw new MismatchedCertificateException("The CA bundle holds no issuer of the certificate");
		}
		return chain.toArray(new X509Certificate[0]);
	}

	private static boolean issuedBy(X509Certificate certificate, X509Certificate issuer) {
		// Names are compared first, so the signature is verified only for a candidate with the
		// right subject; verify then proves that the candidate's key signed the certificate.
		if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			certificate.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
