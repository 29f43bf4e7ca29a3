/*
 * Loads the server's key and chain from the keystore file on first use and caches them in two
 * fields; every method that reads or changes them is synchronized. The first load makes the file
 * if it does not exist. install writes a new keystore, then reload clears the cache, loads again
 * and runs each registered listener, which is how the HTTPS connector learns of a new certificate.
 * find hands out the cached entry in the shape the Keyring caller asks for.
 */
package com.elvevik.plugins.certificates;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.x500.X500Name;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The web server's keyring: a PKCS#12 keystore file (setting elvevik.https.keystore, password
 * elvevik.https.keystore-password) holding the server's private key and certificate chain under
 * one alias. Where the file is absent it is made with a self-signed certificate for localhost.
 */
@Component
public class ServerKeyring implements Keyring {

	static Logger log = LoggerFactory.getLogger(ServerKeyring.class);

	public static final String ALIAS = "server";
	public static final String KEYSTORE_TYPE = "PKCS12";

	private static final int DEFAULT_DAYS = 365;

	private final Path file;
	private final String password;
	/**
	 * Copy-on-write, so a listener added while reload is looping does not disturb the loop.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private PrivateKey key;
	private X509Certificate[] chain;

	@Autowired
	public ServerKeyring(@Value("${elvevik.https.keystore:keystore.p12}") String file,
			@Value("${elvevik.https.keystore-password:changeit}") String password) {
		// Made absolute once, so the relative default keystore.p12 is resolved against the working
		// directory at construction.
		this.file = Path.of(file).toAbsolutePath();
		this.password = password;
	}

	public Path getFile() {
		return file;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Runs the listener after each change of the key or certificate.
	 */
	public void onChange(Runnable listener) {
		listeners.add(listener);
	}

	public synchronized PrivateKey getPrivateKey() throws IOException {
		load();
		return key;
	}

	/**
	 * The server's certificate, then its issuers.
	 */
	public synchronized X509Certificate[] getChain() throws IOException {
		load();
		// Returns a clone, so callers cannot replace entries of the cached array.
		return chain.clone();
	}

	@Override
	public synchronized Optional<KeyHolder> find(KeyType keyType) {
		try {
			load();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return switch (keyType) {
		case PRIVATE_KEY_AND_CERTIFICATE -> Optional.of(new KeyHolder(keyType, ALIAS, key, chain.clone()));
		case PRIVATE_KEY -> Optional.of(new KeyHolder(keyType, ALIAS, key));
		// Only the server's own certificate, the first element.
		case CERTIFICATE -> Optional.of(new KeyHolder(keyType, ALIAS, null, chain[0]));
		// The issuers after it; a chain of one, as with a self-signed certificate, gives empty.
		case CA -> chain.length < 2 ? Optional.empty()
				: Optional.of(new KeyHolder(keyType, ALIAS, null, Arrays.copyOfRange(chain, 1, chain.length)));
		};
	}

	/**
	 * Reads the keystore file again and tells the listeners.
	 */
	@Override
	public synchronized void reload() throws IOException {
		// Clearing key is what forces load to read the file again, since load returns at once
		// while key is set.
		key = null;
		chain = null;
		// If the load throws, the listeners are not run.
		load();
		for (var listener : listeners) {
			listener.run();
		}
	}

	/**
	 * Replaces the keystore file with one holding this key and chain, then reloads.
	 */
	public synchronized void install(PrivateKey key, X509Certificate... chain) throws IOException, KeyStoreException {
		// A failure in write happens before the cache is cleared, so the cached key and chain stay
		// as they were.
		write(key, chain);
		reload();
	}

	private void load() throws IOException {
		// key is set last in load, so a non-null key means chain is also filled.
		if (key != null) {
			return;
		}
		if (!Files.exists(file)) {
			try {
				var keys = CertificateTools.newKeyPair();
				// Made without a reload, so listeners are not told about this keystore.
				write(keys.getPrivate(), CertificateTools.selfSigned(new X500Name("CN=localhost"), keys, DEFAULT_DAYS));
				log.info("Made the keystore {} with a self-signed certificate for localhost", file);
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot make the keystore " + file + ": " + e.getMessage(), e);
			}
		}
		try (var in = Files.newInputStream(file)) {
			var store = KeyStore.getInstance(KEYSTORE_TYPE);
			store.load(in, password.toCharArray());
			var found = store.getKey(ALIAS, password.toCharArray());
			var certificates = store.getCertificateChain(ALIAS);
			// getKey gives null for a missing alias, so both a missing alias and an alias without
			// a key fail here.
			if (!(found instanceof PrivateKey) || certificates == null) {
				throw new IOException("The keystore " + file + " holds no key " + ALIAS);
			}
			// Copied into an X509Certificate array so that later code needs no casts.
			chain = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
			// Set last, so a failure above leaves key null and the next call tries again.
			key = (PrivateKey) found;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot read the keystore " + file + ": " + e.getMessage(), e);
		}
	}

	private void write(PrivateKey key, X509Certificate... chain) throws IOException, KeyStoreException {
		var store = KeyStore.getInstance(KEYSTORE_TYPE);
		try {
			// load with nulls starts an empty store; the server entry is its only entry.
			store.load(null, null);
			store.setKeyEntry(ALIAS, key, password.toCharArray(), chain);
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			// The temporary file is made in the same directory so that the move can be atomic.
			var temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
			try (var out = Files.newOutputStream(temp)) {
				store.store(out, password.toCharArray());
			}
			// With an atomic move, anyone reading the keystore sees either the whole old file or
			// the whole new one.
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
	}
}
