/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): private key files from
 * their text (OpenSSH or PEM), read by SshKeyUtils.
 */
package com.sshtools.common.publickey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SshPrivateKeyFileFactory {

	public static SshPrivateKeyFile parse(byte[] formattedKey) throws IOException {
		var text = new String(formattedKey, StandardCharsets.UTF_8);
		if (!text.contains("PRIVATE KEY")) {
			throw new IOException("Not a private key");
		}
		return passphrase -> SshKeyUtils.getPrivateKey(text, passphrase);
	}
}
