/*
 * Stand-in for the platform that loads these plug-ins: a named stored object whose type fixes its
 * resource key.
 */
package com.elvevik.api.repository;

public abstract class FixedNamedUUIDEntity extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public abstract String getResourceKey();
}
