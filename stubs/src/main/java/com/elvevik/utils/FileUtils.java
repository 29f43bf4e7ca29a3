/*
 * Stand-in for the platform that loads these plug-ins: path and URL text helpers.
 */
package com.elvevik.utils;

import org.apache.commons.lang3.StringUtils;

public class FileUtils {

	/**
	 * The path or URL with one trailing slash.
	 */
	public static String checkEndsWithSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * The part of a path or URL after its last slash.
	 */
	public static String lastPathElement(String path) {
		var trimmed = StringUtils.removeEnd(path, "/");
		return trimmed.contains("/") ? StringUtils.substringAfterLast(trimmed, "/") : trimmed;
	}
}
