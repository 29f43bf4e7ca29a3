/*
 * Stand-in for the platform that loads these plug-ins: a redirect to a URI; to none, the home page.
 */
package com.elvevik.api.ui;

public class UriRedirect extends Redirect {

	private static final long serialVersionUID = 1L;

	private final String uri;

	public UriRedirect(String uri) {
		this.uri = uri;
	}

	@Override
	public String getUri() {
		return uri == null ? "/app/ui/" : uri;
	}
}
