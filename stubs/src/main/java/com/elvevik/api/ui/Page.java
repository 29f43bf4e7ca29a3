/*
 * Stand-in for the platform that loads these plug-ins: a page served at /app/ui/{uri}.
 */
package com.elvevik.api.ui;

public interface Page {

	String getUri();

	/**
	 * Whether the page carries the theme's stylesheet.
	 */
	default boolean isThemePage() {
		return true;
	}
}
