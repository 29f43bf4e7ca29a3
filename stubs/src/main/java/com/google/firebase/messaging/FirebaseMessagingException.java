/*
 * Stand-in for the Firebase Admin SDK (com.google.firebase.messaging): a push could not be sent.
 */
package com.google.firebase.messaging;

public class FirebaseMessagingException extends Exception {

	private static final long serialVersionUID = 1L;

	public FirebaseMessagingException(String message, Throwable cause) {
		super(message, cause);
	}
}
