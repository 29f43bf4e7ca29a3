/*
 * Stand-in for the platform that loads these plug-ins: the base of every stored object.
 */
package com.elvevik.api.entity;

import com.elvevik.api.db.SearchField;

import java.io.Serializable;

public abstract class AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract String getUuid();

	public abstract String getResourceKey();

	/**
	 * The value of a field as tables show it: an enum by its name.
	 */
	public Object getValue(String field) {
		var value = SearchField.value(this, field);
		return value instanceof Enum<?> e ? e.name() : value;
	}
}
