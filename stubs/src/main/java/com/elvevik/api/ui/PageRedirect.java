/*
 * Stand-in for the platform that loads these plug-ins: a redirect to another page.
 */
package com.elvevik.api.ui;

public class PageRedirect extends Redirect {

	private static final long serialVersionUID = 1L;

	private final Page page;

	public PageRedirect(Page page) {
		this.page = page;
	}

	public PageRedirect(Class<? extends Page> page) {
		this(com.elvevik.api.app.App.bean(page));
	}

	public Page getPage() {
		return page;
	}

	@Override
	public String getUri() {
		return "/app/ui/" + page.getUri();
	}
}
