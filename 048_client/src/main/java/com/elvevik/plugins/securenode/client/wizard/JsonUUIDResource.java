package com.elvevik.plugins.securenode.client.wizard;

/**
 * JSON shape of an object the server keeps under a UUID.
 */
public class JsonUUIDResource {

	String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
