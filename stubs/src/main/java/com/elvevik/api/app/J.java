/*
 * Stand-in for the platform that loads these plug-ins: a short way to a bean (or all of a type).
 */
package com.elvevik.api.app;

public class J {

	public static <T> T b(Class<T> clazz) {
		return App.bean(clazz);
	}

	/**
	 * All beans of the type.
	 */
	public static <T> java.util.Collection<T> ls(Class<T> clazz) {
		return App.beans(clazz);
	}
}
