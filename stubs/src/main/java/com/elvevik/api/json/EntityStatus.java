/*
 * Stand-in for the platform that loads these plug-ins: a JSON status carrying one object.
 */
package com.elvevik.api.json;

public class EntityStatus<T> implements RequestStatus {

	private boolean success;
	private String message;
	private final T resource;

	public EntityStatus(boolean success, String message) {
		this.success = success;
		this.message = message;
		this.resource = null;
	}

	/**
	 * A success carrying the object.
	 */
	public EntityStatus(T resource) {
		this.success = true;
		this.resource = resource;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getResource() {
		return resource;
	}
}
