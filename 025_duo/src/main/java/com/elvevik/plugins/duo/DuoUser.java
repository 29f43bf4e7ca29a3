/*
 * Holds one user from a Duo Admin API user listing, bound by Jackson; unknown JSON fields are
 * ignored.
 */
package com.elvevik.plugins.duo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user as the Duo Admin API lists one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DuoUser {

	private String username;
	private String status;
	/**
	 * The API names this field user_id, so it is mapped explicitly; username and status bind by
	 * their own names.
	 */
	@JsonProperty("user_id")
	private String userId;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
