/*
 * Stand-in for the Firebase Admin SDK (com.google.firebase): the app's options, its credentials
 * alone. The SDK is served, but it sends every push to Google's fixed FCM address; this stand-in
 * sends them where the setting elvevik.fcm.url says (stubs.fcm.FcmStandIn).
 */
package com.google.firebase;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import org.apache.commons.lang3.StringUtils;

public class FirebaseOptions {

	private final GoogleCredentials credentials;

	private FirebaseOptions(GoogleCredentials credentials) {
		this.credentials = credentials;
	}

	public static Builder builder() {
		return new Builder();
	}

	public GoogleCredentials getCredentials() {
		return credentials;
	}

	/**
	 * The project of the credentials (a service account's, else the quota project).
	 */
	public String getProjectId() {
		var id = credentials instanceof ServiceAccountCredentials account ? account.getProjectId()
				: credentials.getQuotaProjectId();
		return StringUtils.defaultIfBlank(id, "default");
	}

	public static class Builder {

		private GoogleCredentials credentials;

		public Builder setCredentials(GoogleCredentials credentials) {
			this.credentials = credentials;
			return this;
		}

		public FirebaseOptions build() {
			if (credentials == null) {
				throw new IllegalArgumentException("Credentials are needed");
			}
			return new FirebaseOptions(credentials);
		}
	}
}
