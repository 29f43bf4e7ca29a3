/*
 * Carries one HTTP call: method, URI, headers, optional body and timeout.
 */
package com.elvevik.plugins.changelog.http;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

public record JsonRequest(
	String method,
	URI uri,
	Map<String, String> headers,
	Optional<String> body,
	Duration timeout) {
}
