/*
 * Stand-in for the platform that loads these plug-ins: a field of an object template.
 */
package com.elvevik.api.template;

public interface FieldTemplate {

	String getResourceKey();

	FieldType getFieldType();

	boolean isSearchable();
}
