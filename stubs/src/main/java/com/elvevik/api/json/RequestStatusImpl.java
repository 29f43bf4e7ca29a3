/*
 * Stand-in for the platform that loads these plug-ins: a RequestStatus.
 */
package com.elvevik.api.json;

public class RequestStatusImpl implements RequestStatus {

	private final boolean success;
	private final String message;

	public RequestStatusImpl(boolean success) {
		this(success, "");
	}

	public RequestStatusImpl(boolean success, String message) {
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
