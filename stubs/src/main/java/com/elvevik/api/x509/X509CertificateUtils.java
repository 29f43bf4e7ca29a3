/*
 * Stand-in for the platform that loads these plug-ins: PEM keys and certificate chains read with
 * Bouncy Castle, and a PKCS#12 key store made of a key and its chain.
 */
package com.elvevik.api.x509;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class X509CertificateUtils {

	/**
	 * The first key pair of a PEM file; a PKCS#8 RSA key gets its public key from its own figures.
	 */
	public static KeyPair loadKeyPairFromPEM(InputStream in, char[] passphrase)
			throws IOException, FileFormatException, InvalidPassphraseException {
		var converter = new JcaPEMKeyConverter();
		try (var parser = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
			for (Object object; (object = parser.readObject()) != null;) {
				if (object instanceof PEMKeyPair pair) {
					return converter.getKeyPair(pair);
				} else if (object instanceof PEMEncryptedKeyPair pair) {
					if (passphrase == null) {
						throw new InvalidPassphraseException("The private key needs its passphrase");
					}
					return converter.getKeyPair(pair.decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(passphrase)));
				} else if (object instanceof PrivateKeyInfo info) {
					var key = converter.getPrivateKey(info);
					if (key instanceof RSAPrivateCrtKey rsa) {
						return new KeyPair(KeyFactory.getInstance("RSA").generatePublic(
								new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent())), key);
					}
					return new KeyPair(null, key);
				}
			}
		} catch (GeneralSecurityException e) {
			throw new FileFormatException(e.getMessage());
		}
		throw new FileFormatException("No private key in the file");
	}

	/**
	 * The certificates of a PEM file, in their order there.
	 */
	public static X509Certificate[] loadCertificateChainFromPEM(InputStream in) throws IOException, FileFormatException {
		var chain = new ArrayList<X509Certificate>();
		var converter = new JcaX509CertificateConverter();
		try (var parser = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
			for (Object object; (object = parser.readObject()) != null;) {
				if (object instanceof X509CertificateHolder holder) {
					chain.add(converter.getCertificate(holder));
				}
			}
		} catch (GeneralSecurityException e) {
			throw new FileFormatException(e.getMessage());
		}
		if (chain.isEmpty()) {
			throw new FileFormatException("No certificate in the file");
		}
		return chain.toArray(new X509Certificate[0]);
	}

	/**
	 * A PKCS#12 key store holding the private key with its chain under the alias.
	 */
	public static KeyStore createKeystore(KeyPair pair, X509Certificate[] chain, String alias, char[] password)
			throws IOException, GeneralSecurityException {
		var store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(alias, pair.getPrivate(), password, chain);
		return store;
	}
}
