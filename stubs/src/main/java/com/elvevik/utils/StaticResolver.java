/*
 * Stand-in for the platform that loads these plug-ins: tokens given one by one.
 */
package com.elvevik.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class StaticResolver implements ITokenResolver {

	private final Map<String, Object> data = new LinkedHashMap<>();

	public void addToken(String name, Object value) {
		data.put(name, value);
	}

	@Override
	public Map<String, Object> getData() {
		return data;
	}
}
