/*
 * Stand-in for the maker's JSON client library (com.hypersocket.json): JSON requests to a server
 * over HTTPS, by the JDK's HTTP client, with headers sent on every request. A server certificate
 * that no trusted authority signed is taken only where the client is made to allow it.
 */
package com.hypersocket.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class JsonClient {

	private final String hostname;
	private final int port;
	private final HttpClient client;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * @param allowSelfSigned take any server certificate and name
	 * @param debug log nothing more here (kept for the callers' form)
	 */
	public JsonClient(String hostname, int port, boolean allowSelfSigned, boolean debug) throws IOException {
		this.hostname = hostname;
		this.port = port;
		var builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30));
		if (allowSelfSigned) {
			try {
				var ssl = SSLContext.getInstance("TLS");
				ssl.init(null, new TrustManager[] { new TrustAll() }, null);
				builder.sslContext(ssl);
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		client = builder.build();
	}

	public void setPermanentHeader(String name, String value) {
		headers.put(name, value);
	}

	public String doGet(String uri) throws IOException, JsonStatusException, URISyntaxException {
		return send(request(uri).GET());
	}

	public Object doGet(String uri, Class<?> type) throws IOException, JsonStatusException, URISyntaxException {
		return mapper.readValue(doGet(uri), type);
	}

	public String doPost(String uri, String json) throws IOException, JsonStatusException, URISyntaxException {
		return send(request(uri).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	private HttpRequest.Builder request(String uri) throws URISyntaxException {
		var builder = HttpRequest.newBuilder(new URI("https", null, hostname, port, uri, null, null))
				.timeout(Duration.ofSeconds(60)).header("Accept", "application/json");
		headers.forEach(builder::header);
		return builder;
	}

	private String send(HttpRequest.Builder request) throws IOException, JsonStatusException {
		HttpResponse<String> response;
		try {
			response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		}
		if (response.statusCode() / 100 != 2) {
			throw new JsonStatusException(response.statusCode(), response.body());
		}
		return response.body();
	}

	/**
	 * Takes any certificate for any name (an extended trust manager checks the name itself).
	 */
	private static class TrustAll extends X509ExtendedTrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
