/*
 * Stand-in for the Firebase Admin SDK (com.google.firebase): the default app. A new initializeApp
 * replaces it (the SDK refuses a second one), so that a program started twice in one JVM (tests) runs.
 */
package com.google.firebase;

public class FirebaseApp {

	private static volatile FirebaseApp defaultApp;

	private final FirebaseOptions options;

	private FirebaseApp(FirebaseOptions options) {
		this.options = options;
	}

	public static FirebaseApp initializeApp(FirebaseOptions options) {
		defaultApp = new FirebaseApp(options);
		return defaultApp;
	}

	public static FirebaseApp getInstance() {
		if (defaultApp == null) {
			throw new IllegalStateException("FirebaseApp is not initialized");
		}
		return defaultApp;
	}

	public FirebaseOptions getOptions() {
		return options;
	}
}
