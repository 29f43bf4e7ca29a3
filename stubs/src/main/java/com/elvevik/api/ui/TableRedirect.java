/*
 * Stand-in for the platform that loads these plug-ins: a redirect to the table of the objects of a
 * resource key.
 */
package com.elvevik.api.ui;

public class TableRedirect extends Redirect {

	private static final long serialVersionUID = 1L;

	private final String resourceKey;

	public TableRedirect(String resourceKey) {
		this.resourceKey = resourceKey;
	}

	@Override
	public String getUri() {
		return "/app/ui/search/" + resourceKey;
	}
}
