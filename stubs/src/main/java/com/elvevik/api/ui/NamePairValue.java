/*
 * Stand-in for the platform that loads these plug-ins: a choice of a list, its shown name and its
 * value.
 */
package com.elvevik.api.ui;

public class NamePairValue {

	private final String name;
	private final String value;

	public NamePairValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
