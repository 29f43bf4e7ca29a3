/*
 * Stand-in for the platform that loads these plug-ins: the passphrase of a key is wrong.
 */
package com.elvevik.api.x509;

public class InvalidPassphraseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPassphraseException(String message) {
		super(message);
	}
}
