/*
 * Stand-in for the maker's utility library (com.sshtools.common.util), not to be fetched: the
 * file name helpers the parts call.
 */
package com.sshtools.common.util;

public class FileUtils {

	/**
	 * The part of a path after its last '/' (the whole path where it has none).
	 */
	public static String lastPathElement(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The path without the '/' it starts with.
	 */
	public static String checkStartsWithNoSlash(String path) {
		return path != null && path.startsWith("/") ? path.substring(1) : path;
	}

	/**
	 * The path, starting with a '/'.
	 */
	public static String checkStartsWithSlash(String path) {
		return path.startsWith("/") ? path : "/" + path;
	}
}
