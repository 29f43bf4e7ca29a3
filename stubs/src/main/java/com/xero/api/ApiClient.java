/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): where the APIs are and how they are
 * reached (JSON over HTTP by the JDK's client). The default address is the accounting API's own,
 * under the setting elvevik.xero.url (system property; default https://api.xero.com).
 */
package com.xero.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class ApiClient {

	private static final ObjectMapper JSON = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final String basePath;
	private final HttpClient http = HttpClient.newHttpClient();

	public ApiClient() {
		this(System.getProperty("elvevik.xero.url", "https://api.xero.com") + "/api.xro/2.0", null, null, null, null);
	}

	public ApiClient(String basePath, HttpTransport transport, HttpRequestInitializer initializer, Credential credential,
			HttpRequestFactory requestFactory) {
		this.basePath = basePath;
	}

	public String getBasePath() {
		return basePath;
	}

	/**
	 * Sends the request (body null for none) with the bearer token and tenant, and reads the answer
	 * as the type.
	 *
	 * @throws IOException where the API answers an error
	 */
	public <T> T call(String method, String path, String accessToken, String tenant, Object body, Class<T> type)
			throws IOException {
		var request = HttpRequest.newBuilder(URI.create(basePath + path)).header("Authorization", "Bearer " + accessToken)
				.header("Accept", "application/json").header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
		if (tenant != null) {
			request.header("xero-tenant-id", tenant);
		}
		try {
			var response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() >= 300) {
				throw new IOException("Xero answered " + response.statusCode() + ": " + response.body());
			}
			return JSON.readValue(response.body(), type);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e.getMessage(), e);
		}
	}
}
