package com.elvevik.plugins.changelog.http;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A JSON answer of a remote API: its status, the URI asked, the parsed body and the headers.
 */
public record JsonResponse(int status, URI uri, JsonNode body, Map<String, List<String>> headers) {

	/**
	 * The first value of the header of that name, matched ignoring case.
	 */
	public Optional<String> firstHeader(String name) {
		return headers.entrySet().stream()
			.filter(entry -> entry.getKey() != null && entry.getKey().equalsIgnoreCase(name))
			.findFirst()
			.flatMap(entry -> entry.getValue().stream().findFirst());
	}
}
