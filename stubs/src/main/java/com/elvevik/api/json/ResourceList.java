/*
 * Stand-in for the platform that loads these plug-ins: a JSON envelope around a list of results.
 */
package com.elvevik.api.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ResourceList<T> {

	private boolean success = true;
	private String message;
	private List<T> resources = new ArrayList<>();

	public ResourceList(Collection<T> resources) {
		this.resources.addAll(resources);
	}

	public ResourceList(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public List<T> getResources() {
		return resources;
	}
}
