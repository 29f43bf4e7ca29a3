/*
 * Stand-in for the Firebase Admin SDK (com.google.firebase.messaging): a push to one device token,
 * with its notification and data.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

public class Message {

	private final String token;
	private final Notification notification;
	private final Map<String, String> data;

	private Message(String token, Notification notification, Map<String, String> data) {
		this.token = token;
		this.notification = notification;
		this.data = data;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getToken() {
		return token;
	}

	public Notification getNotification() {
		return notification;
	}

	public Map<String, String> getData() {
		return data;
	}

	public static class Builder {

		private String token;
		private Notification notification;
		private final Map<String, String> data = new LinkedHashMap<>();

		public Builder setToken(String token) {
			this.token = token;
			return this;
		}

		public Builder setNotification(Notification notification) {
			this.notification = notification;
			return this;
		}

		public Builder putData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public Message build() {
			// Only a token can address a message here; the SDK also takes a topic or a condition
			// and requires exactly one of the three.
			if (token == null) {
				throw new IllegalArgumentException("A message needs a token");
			}
			return new Message(token, notification, Map.copyOf(data));
		}
	}
}
