/*
 * Stand-in for the platform that loads these plug-ins: the form a template page shows.
 */
package com.elvevik.api.template;

public enum FieldView {
	CREATE, UPDATE
}
