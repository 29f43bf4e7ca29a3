/*
 * Stand-in for the platform that loads these plug-ins: a page telling of a failure, with a link on
 * to another page (the message page with the error's text).
 */
package com.elvevik.api.ui;

public class ErrorPage extends MessagePage {

	/**
	 * Links on to the home page.
	 */
	public ErrorPage(Throwable error) {
		super("errorPage", "error.title", String.valueOf(error.getMessage()), "fa-triangle-exclamation", "/app/ui/");
	}

	public ErrorPage(Throwable error, Page next) {
		super("errorPage", "error.title", String.valueOf(error.getMessage()), "fa-triangle-exclamation",
				"/app/ui/" + next.getUri());
	}
}
