/*
 * Stand-in for the platform that loads these plug-ins: an object as its field values by name.
 */
package com.elvevik.api.entity;

import java.util.Map;

public class AbstractObject {

	private final Map<String, Object> values;

	public AbstractObject(Map<String, Object> values) {
		this.values = values;
	}

	public Object getValue(String name) {
		return values.get(name);
	}
}
