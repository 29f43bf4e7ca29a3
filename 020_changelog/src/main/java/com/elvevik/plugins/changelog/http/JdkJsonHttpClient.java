package com.elvevik.plugins.changelog.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Makes exactly one attempt per call; RetryingJsonHttpClient can wrap it.
 */
public final class JdkJsonHttpClient implements JsonHttpClient {
	private final HttpClient client;

	private final ObjectMapper mapper;

	public JdkJsonHttpClient(HttpClient client, ObjectMapper mapper) {
		this.client = client;
		this.mapper = mapper;
	}

	@Override
	public JsonResponse send(JsonRequest request) {
		try {
			HttpRequest.Builder builder = HttpRequest.newBuilder()
				.uri(request.uri())
				.timeout(request.timeout());

			request.headers().forEach(builder::header);

			HttpRequest.BodyPublisher bodyPublisher = request.body()
				.map(HttpRequest.BodyPublishers::ofString)
				.orElseGet(HttpRequest.BodyPublishers::noBody);

			builder.method(request.method(), bodyPublisher);
			HttpResponse<String> httpResponse = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
			String responseBody = httpResponse.body();
			// Redirects and other 3xx responses are returned as results. Only 400 and above throw,
			// carrying the raw body and headers; the status is checked before the body is parsed,
			// so an error page that is not JSON still reaches the caller as a RemoteCallException.
			if (httpResponse.statusCode() >= 400) {
				throw new RemoteCallException(request.method(), request.uri(), httpResponse.statusCode(), responseBody, httpResponse.headers().map());
			}

			// A blank body becomes a NullNode rather than null.
			JsonNode json = responseBody == null || responseBody.isBlank()
				? mapper.nullNode()
				: mapper.readTree(responseBody);

			return new JsonResponse(httpResponse.statusCode(), request.uri(), json, httpResponse.headers().map());
		} catch (IOException e) {
			throw new RuntimeException("I/O failure calling " + request.uri(), e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see the interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted calling " + request.uri(), e);
		}
	}
}
