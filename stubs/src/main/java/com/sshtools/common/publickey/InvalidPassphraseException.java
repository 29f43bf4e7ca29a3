/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): a private key could not be
 * decrypted with the passphrase given.
 */
package com.sshtools.common.publickey;

public class InvalidPassphraseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPassphraseException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
