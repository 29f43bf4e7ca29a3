/*
 * Stand-in for the maker's SSH library (com.sshtools.common.util): text helpers.
 */
package com.sshtools.common.util;

public class Utils {

	/**
	 * The text after the first separator, or "" where there is none.
	 */
	public static String after(String text, char separator) {
		return after(text, String.valueOf(separator));
	}

	public static String after(String text, String separator) {
		int idx = text == null ? -1 : text.indexOf(separator);
		return idx < 0 ? "" : text.substring(idx + separator.length());
	}

	/**
	 * The text before the first separator, or the whole text where there is none.
	 */
	public static String before(String text, String separator) {
		int idx = text == null ? -1 : text.indexOf(separator);
		return idx < 0 ? text : text.substring(0, idx);
	}
}
