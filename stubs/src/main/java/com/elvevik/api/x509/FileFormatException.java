/*
 * Stand-in for the platform that loads these plug-ins: a file is not in the format expected.
 */
package com.elvevik.api.x509;

public class FileFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileFormatException(String message) {
		super(message);
	}
}
