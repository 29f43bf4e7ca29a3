/*
 * Stand-in for the platform that loads these plug-ins: a certificate does not belong with its key or chain.
 */
package com.elvevik.api.x509;

public class MismatchedCertificateException extends Exception {

	private static final long serialVersionUID = 1L;

	public MismatchedCertificateException(String message) {
		super(message);
	}
}
