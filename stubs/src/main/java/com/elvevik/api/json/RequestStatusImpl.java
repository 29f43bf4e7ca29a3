/*
 * Stand-in for the platform that loads these plug-ins: a RequestStatus.
 */
package com.elvevik.api.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RequestStatusImpl implements RequestStatus {

	private final boolean success;
	private final String message;

	public RequestStatusImpl() {
		this(true);
	}

	public RequestStatusImpl(boolean success) {
		this(success, "");
	}

	@JsonCreator
	public RequestStatusImpl(@JsonProperty("success") boolean success, @JsonProperty("message") String message) {
		this.success = success;
		this.message = message;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
