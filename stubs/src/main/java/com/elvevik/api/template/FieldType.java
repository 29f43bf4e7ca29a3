/*
 * Stand-in for the platform that loads these plug-ins: the kinds of object fields.
 */
package com.elvevik.api.template;

public enum FieldType {
	ATTACHMENT, BOOL, COUNTRY, DATE, DECIMAL, ENUM, FILE, IMAGE, INTEGER, LONG, OBJECT_EMBEDDED, OBJECT_REFERENCE, PASSWORD, TEXT, TEXT_AREA, TIMESTAMP, TIME, OPTIONS, TEMPLATE_REFERENCE
}
