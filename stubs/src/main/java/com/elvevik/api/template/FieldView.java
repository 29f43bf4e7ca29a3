/*
 * Stand-in for the platform that loads these plug-ins: where an object's fields are shown.
 */
package com.elvevik.api.template;

public enum FieldView {
	TABLE, CREATE, UPDATE, READ
}
