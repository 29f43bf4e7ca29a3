/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): reads and writes keys in
 * OpenSSH text, by Apache MINA SSHD.
 */
package com.sshtools.common.publickey;

import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.ssh.components.jce.JavaPublicKey;
import com.sshtools.common.ssh.components.jce.Ssh2RsaPublicKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.util.security.SecurityUtils;

public class SshKeyUtils {

	/**
	 * A public key from one line of OpenSSH text ("type base64 [comment]", options allowed).
	 */
	public static SshPublicKey getPublicKey(String formattedKey) throws IOException {
		try {
			var entry = AuthorizedKeyEntry.parseAuthorizedKeyEntry(StringUtils.trimToEmpty(formattedKey));
			if (entry == null) {
				throw new IOException("No public key");
			}
			var key = entry.resolvePublicKey(null, PublicKeyEntryResolver.FAILING);
			return key instanceof RSAPublicKey ? new Ssh2RsaPublicKey(key) : new JavaPublicKey(key);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new IOException("Not a public key: " + e.getMessage(), e);
		}
	}

	/**
	 * A key pair from private key text (OpenSSH or PEM), decrypted with the passphrase where it is
	 * encrypted.
	 */
	public static SshKeyPair getPrivateKey(String formattedKey, String passphrase)
			throws IOException, InvalidPassphraseException {
		try (var in = new ByteArrayInputStream(formattedKey.getBytes(StandardCharsets.UTF_8))) {
			var pairs = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("key"), in,
					FilePasswordProvider.of(passphrase));
			if (pairs == null || !pairs.iterator().hasNext()) {
				throw new IOException("No private key");
			}
			return SshKeyPair.of(pairs.iterator().next());
		} catch (GeneralSecurityException e) {
			throw new InvalidPassphraseException(e);
		}
	}

	/**
	 * The key pair's private key as OpenSSH text, encrypted where a passphrase is given.
	 */
	public static String getFormattedKey(SshKeyPair pair, String passphrase) throws IOException {
		var out = new ByteArrayOutputStream();
		OpenSSHKeyEncryptionContext options = null;
		if (StringUtils.isNotEmpty(passphrase)) {
			options = new OpenSSHKeyEncryptionContext();
			options.setPassword(passphrase);
			options.setCipherName("AES");
			options.setCipherMode("CTR");
			options.setCipherType("256");
		}
		try {
			OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair.toKeyPair(), "", options, out);
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * The key as one line of OpenSSH text, "type base64".
	 */
	public static String getOpenSSHFormattedKey(SshPublicKey key) throws IOException {
		return PublicKeyEntry.toString(key.getJCEPublicKey());
	}

	/**
	 * The key as one line of OpenSSH text with the comment, "type base64 comment".
	 */
	public static String getFormattedKey(SshPublicKey key, String comment) throws IOException {
		var line = getOpenSSHFormattedKey(key);
		return comment == null || comment.isEmpty() ? line : line + " " + comment;
	}

	public static String getFingerprint(SshPublicKey key) {
		try {
			return key.getFingerprint();
		} catch (SshException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
