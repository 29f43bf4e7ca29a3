package com.elvevik.plugins.changelog.http;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * A lightweight client abstraction for performing GET requests against
 * HTTP endpoints that return JSON responses.
 */
public interface HttpJsonClient {
	
	 /**
	  * Declares checked exceptions, whereas JdkJsonHttpClient wraps them in RuntimeException.
	  */
	 JsonNode get(String url, String bearerToken) throws IOException, InterruptedException;

}
