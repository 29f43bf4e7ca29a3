/*
 * Unchecked exception for a remote call that failed with an HTTP error, keeping the method, URI,
 * status, raw body and headers. Its message reads like "Remote call failed: GET <uri> -> 503".
 * RetryingJsonHttpClient uses statusCode and headers to decide whether, and how long after, to
 * retry.
 */
package com.elvevik.plugins.changelog.http;

import java.net.URI;
import java.util.List;
import java.util.Map;

public final class RemoteCallException extends RuntimeException {
	private static final long serialVersionUID = -4666389959029330034L;

	private final String method;

	private final URI uri;

	private final int statusCode;

	private final String responseBody;

	private final Map<String, List<String>> headers;

	public RemoteCallException(String method, URI uri, int statusCode, String responseBody, Map<String, List<String>> headers) {
		super("Remote call failed: %s %s -> %d".formatted(method, uri, statusCode));
		this.method = method;
		this.uri = uri;
		this.statusCode = statusCode;
		this.responseBody = responseBody;
		this.headers = headers;
	}

	public String method() {
		return method;
	}

	public URI uri() {
		return uri;
	}

	public int statusCode() {
		return statusCode;
	}

	public String responseBody() {
		return responseBody;
	}

	public Map<String, List<String>> headers() {
		return headers;
	}
}
