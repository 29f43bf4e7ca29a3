/*
 * Stand-in for the platform that loads these plug-ins: thrown while a page is made, to send the
 * browser elsewhere instead.
 */
package com.elvevik.api.ui;

public abstract class Redirect extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public abstract String getUri();
}
