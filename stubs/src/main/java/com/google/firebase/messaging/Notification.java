/*
 * Stand-in for the Firebase Admin SDK (com.google.firebase.messaging): the notification shown for a
 * push.
 */
package com.google.firebase.messaging;

public class Notification {

	private final String title;
	private final String body;

	private Notification(String title, String body) {
		this.title = title;
		this.body = body;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	/**
	 * Unlike the SDK's builder, this one takes no image URL.
	 */
	public static class Builder {

		private String title;
		private String body;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setBody(String body) {
			this.body = body;
			return this;
		}

		public Notification build() {
			return new Notification(title, body);
		}
	}
}
