/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): private key text, read into
 * a key pair on demand.
 */
package com.sshtools.common.publickey;

import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.IOException;

public interface SshPrivateKeyFile {

	/**
	 * The key pair, decrypted with the passphrase where the key is encrypted.
	 */
	SshKeyPair toKeyPair(String passphrase) throws IOException, InvalidPassphraseException;
}
