package com.elvevik.plugins.certificates;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Keys, CAs and certificates made by the tests, written as PEM; and the certificate the HTTPS
 * connector serves.
 */
public class TestCertificates {

	public record Issued(KeyPair keys, X509Certificate certificate) {
	}

	public static KeyPair keys() throws Exception {
		var generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	public static Issued ca(String name) throws Exception {
		var keys = keys();
		return new Issued(keys, sign(new X500Name(name), keys.getPublic(), new X500Name(name), keys.getPrivate(),
				Duration.ofDays(3650), true));
	}

	/**
	 * A certificate for the key, issued by the CA, valid from now for the given time.
	 */
	public static X509Certificate issue(Issued ca, String subject, PublicKey key, Duration validFor) throws Exception {
		return sign(new X500Name(subject), key, new X500Name(ca.certificate().getSubjectX500Principal().getName()),
				ca.keys().getPrivate(), validFor, false);
	}

	/**
	 * A certificate for the key and name of a PEM certificate request, issued by the CA.
	 */
	public static X509Certificate signRequest(Issued ca, String csrPem) throws Exception {
		try (var parser = new PEMParser(new StringReader(csrPem))) {
			var request = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) parser.readObject());
			return sign(request.getSubject(), request.getPublicKey(),
					new X500Name(ca.certificate().getSubjectX500Principal().getName()), ca.keys().getPrivate(),
					Duration.ofDays(90), false);
		}
	}

	private static X509Certificate sign(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey,
			Duration validFor, boolean ca) throws Exception {
		var now = Instant.now();
		var builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now.toEpochMilli()),
				Date.from(now.minusSeconds(60)), Date.from(now.plus(validFor)), subject, key);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	public static byte[] pem(Object... objects) throws Exception {
		var out = new StringWriter();
		try (var writer = new JcaPEMWriter(out)) {
			for (var o : objects) {
				writer.writeObject(o);
			}
		}
		return out.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * The private key as an encrypted PKCS#8 PEM.
	 */
	public static byte[] encryptedPem(PrivateKey key, String passphrase) throws Exception {
		var encryptor = new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC)
				.setProvider(new BouncyCastleProvider()).setPassword(passphrase.toCharArray()).build();
		return pem(new JcaPKCS8Generator(key, encryptor));
	}

	/**
	 * The certificate that the HTTPS connector on the port presents.
	 */
	public static X509Certificate served(int port) throws Exception {
		var context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		try (var socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port)) {
			socket.startHandshake();
			return (X509Certificate) socket.getSession().getPeerCertificates()[0];
		}
	}
}
