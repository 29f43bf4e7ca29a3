/*
 * Single-method contract for sending a JsonRequest; implementations can wrap one another.
 */
package com.elvevik.plugins.changelog.http;

public interface JsonHttpClient {
	JsonResponse send(JsonRequest request);
}
