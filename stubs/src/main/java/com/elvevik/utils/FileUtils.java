/*
 * Stand-in for the platform that loads these plug-ins: path helpers.
 */
package com.elvevik.utils;

import org.apache.commons.lang3.StringUtils;

public class FileUtils {

	/**
	 * The part of a path or URL after its last slash.
	 */
	public static String lastPathElement(String path) {
		var trimmed = StringUtils.removeEnd(path, "/");
		return trimmed.contains("/") ? StringUtils.substringAfterLast(trimmed, "/") : trimmed;
	}
}
