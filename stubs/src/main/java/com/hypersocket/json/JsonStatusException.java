/*
 * Stand-in for the maker's JSON client library (com.hypersocket.json): a server answered a JSON
 * request with an HTTP status other than success.
 */
package com.hypersocket.json;

public class JsonStatusException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public JsonStatusException(int statusCode, String message) {
		super("HTTP " + statusCode + (message == null || message.isBlank() ? "" : ": " + message));
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
