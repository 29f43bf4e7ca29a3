/*
 * Stand-in for the platform that loads these plug-ins: a short way to a bean.
 */
package com.elvevik.api.app;

public class J {

	public static <T> T b(Class<T> clazz) {
		return App.bean(clazz);
	}
}
