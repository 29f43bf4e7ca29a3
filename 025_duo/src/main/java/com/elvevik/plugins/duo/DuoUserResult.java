package com.elvevik.plugins.duo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The Duo Admin API's answer to a user look-up: the users found.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DuoUserResult {

	private List<DuoUser> response;

	public List<DuoUser> getResponse() {
		return response;
	}

	public void setResponse(List<DuoUser> response) {
		this.response = response;
	}
}
