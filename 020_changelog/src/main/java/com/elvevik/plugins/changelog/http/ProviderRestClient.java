/*
 * Builds authenticated GET calls against a provider's API. Headers come from the auth resolver for
 * the given provider and credential, and Accept defaults to JSON. The request has no body and a
 * 30-second timeout and goes to whichever JsonHttpClient was injected.
 */
package com.elvevik.plugins.changelog.http;

import com.elvevik.plugins.changelog.auth.header.AuthHeaderStrategyResolver;
import com.elvevik.plugins.changelog.model.AuthTypes;
import com.elvevik.plugins.changelog.model.ProviderTypes;

import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class ProviderRestClient {
	private final JsonHttpClient jsonHttpClient;

	private final AuthHeaderStrategyResolver authResolver;

	public ProviderRestClient(JsonHttpClient jsonHttpClient, AuthHeaderStrategyResolver authResolver) {
		this.jsonHttpClient = jsonHttpClient;
		this.authResolver = authResolver;
	}

	public JsonResponse get(ProviderTypes.ProviderKind provider, AuthTypes.CredentialSpec credential, URI uri) {
		// The resolver's map is copied so it can be extended; putIfAbsent keeps any Accept header
		// the resolver already set, and Map.copyOf throws on null keys or values.
		Map<String, String> headers = new HashMap<>(authResolver.headers(provider, credential));
		headers.putIfAbsent("Accept", "application/json");

		return jsonHttpClient.send(new JsonRequest(
			"GET",
			uri,
			Map.copyOf(headers),
			Optional.empty(),
			Duration.ofSeconds(30)));
	}
}
