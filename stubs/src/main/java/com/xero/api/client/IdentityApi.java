/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): the identity API's list of the
 * tenants an access token reaches.
 */
package com.xero.api.client;

import com.xero.api.ApiClient;
import com.xero.models.identity.Connection;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class IdentityApi {

	private final ApiClient client;

	public IdentityApi(ApiClient client) {
		this.client = client;
	}

	public List<Connection> getConnections(String accessToken, UUID authEventId) throws IOException {
		return Arrays.asList(client.call("GET", "/connections" + (authEventId == null ? "" : "?authEventId=" + authEventId),
				accessToken, null, null, Connection[].class));
	}
}
