/*
 * Stand-in for the platform that loads these plug-ins: the forms an object field shows in.
 */
package com.elvevik.api.template;

public enum FieldView {
	CREATE, READ, UPDATE
}
