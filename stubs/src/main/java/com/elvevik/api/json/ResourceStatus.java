/*
 * Stand-in for the platform that loads these plug-ins: a JSON envelope around one result.
 */
package com.elvevik.api.json;

public class ResourceStatus<T> {

	private boolean success = true;
	private String message;
	private T resource;

	public ResourceStatus() {
	}

	public ResourceStatus(T resource) {
		this.resource = resource;
	}

	public ResourceStatus(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public ResourceStatus(T resource, boolean success, String message) {
		this(success, message);
		this.resource = resource;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResource(T resource) {
		this.resource = resource;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public T getResource() {
		return resource;
	}
}
