/*
 * Stand-in for the Firebase Admin SDK (com.google.firebase.messaging): sends a push as FCM's HTTP v1
 * API takes it (POST <base>/v1/projects/<project>/messages:send) to the base URL of the setting
 * elvevik.fcm.url (default FCM's own), and returns the message name it answers. No credentials are
 * sent.
 */
package com.google.firebase.messaging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseMessaging {

	public static final String URL_SETTING = "elvevik.fcm.url";

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private final FirebaseApp app;

	private FirebaseMessaging(FirebaseApp app) {
		this.app = app;
	}

	/**
	 * Each call makes a new instance here, unlike the SDK, which hands back one shared instance
	 * for the default app.
	 */
	public static FirebaseMessaging getInstance() {
		return new FirebaseMessaging(FirebaseApp.getInstance());
	}

	public String send(Message message) throws FirebaseMessagingException {
		var body = new LinkedHashMap<String, Object>();
		body.put("token", message.getToken());
		if (message.getNotification() != null) {
			// Map.of throws NullPointerException when the title or body is null, unlike the SDK,
			// which leaves an unset field out.
			body.put("notification", Map.of("title", message.getNotification().getTitle(), "body",
					message.getNotification().getBody()));
		}
		body.put("data", message.getData());
		var base = System.getProperty(URL_SETTING, "https://fcm.googleapis.com");
		try {
			var request = HttpRequest.newBuilder(URI.create(base + "/v1/projects/" + app.getOptions().getProjectId()
					+ "/messages:send")).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Map.of("message", body)))).build();
			var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new FirebaseMessagingException("FCM answered " + response.statusCode() + ": " + response.body(), null);
			}
			return JSON.readTree(response.body()).path("name").asText();
		} catch (IOException e) {
			throw new FirebaseMessagingException(e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new FirebaseMessagingException(e.getMessage(), e);
		}
	}
}
