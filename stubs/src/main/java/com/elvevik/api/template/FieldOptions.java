/*
 * Stand-in for the platform that loads these plug-ins: options of a field.
 */
package com.elvevik.api.template;

public enum FieldOptions {
	AUTOMATIC_ENCRYPTION, CASCADE_ON_DELETED_REFERENCE, MANUAL_ENCRYPTION
}
