/*
 * Stand-in for the platform that loads these plug-ins: the kinds of object fields.
 */
package com.elvevik.api.template;

public enum FieldType {
	BOOL, COUNTRY, DATE, ENUM, FILE, IMAGE, INTEGER, OBJECT_REFERENCE, TEXT, TEXT_AREA, LONG, ATTACHMENT, DECIMAL, TIMESTAMP, OBJECT_EMBEDDED, PASSWORD, TIME, OPTIONS
}
