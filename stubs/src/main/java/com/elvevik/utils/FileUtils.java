/*
 * Stand-in for the platform that loads these plug-ins: path and URL text helpers.
 */
package com.elvevik.utils;

public class FileUtils {

	/**
	 * The path or URL with one trailing slash.
	 */
	public static String checkEndsWithSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}
}
