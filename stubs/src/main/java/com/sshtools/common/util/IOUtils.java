/*
 * Stand-in for the maker's utility library (com.sshtools.common.util), not to be fetched: sizes
 * written as text ("250GB"), in units of 1024.
 */
package com.sshtools.common.util;

import java.util.Locale;

public class IOUtils {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	/**
	 * The bytes of a size such as "250GB", "1.5 MB" or "1024" (bytes).
	 */
	public static long fromByteSize(String size) {
		var text = size.trim().toUpperCase(Locale.ROOT);
		for (int i = UNITS.length - 1; i > 0; i--) {
			if (text.endsWith(UNITS[i])) {
				var number = Double.parseDouble(text.substring(0, text.length() - UNITS[i].length()).trim());
				return (long) (number * Math.pow(1024, i));
			}
		}
		return Long.parseLong(text.endsWith("B") ? text.substring(0, text.length() - 1).trim() : text);
	}

	/**
	 * The size in the largest unit it reaches, e.g. "1.5MB".
	 */
	public static String toByteSize(double bytes) {
		int unit = 0;
		while (bytes >= 1024 && unit < UNITS.length - 1) {
			bytes /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, unit == 0 ? "%.0f%s" : "%.1f%s", bytes, UNITS[unit]);
	}
}
