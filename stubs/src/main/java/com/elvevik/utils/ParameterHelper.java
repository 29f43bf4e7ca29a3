/*
 * Stand-in for the platform that loads these plug-ins: reads request parameters.
 */
package com.elvevik.utils;

import java.util.Map;

public class ParameterHelper {

	/**
	 * The first value of the parameter, or null where it is missing.
	 */
	public static String getValue(Map<String, String[]> params, String name) {
		var values = params.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}
}
