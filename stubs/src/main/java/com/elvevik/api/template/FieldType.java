/*
 * Stand-in for the platform that loads these plug-ins: the kinds of object fields.
 */
package com.elvevik.api.template;

public enum FieldType {
	BOOL, COUNTRY, DATE, DECIMAL, ENUM, FILE, IMAGE, INTEGER, OBJECT_EMBEDDED, OBJECT_REFERENCE, TEXT, TEXT_AREA
}
