package com.elvevik.plugins.duo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user as the Duo Admin API lists one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DuoUser {

	private String username;
	private String status;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
