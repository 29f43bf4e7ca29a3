/*
 * Stand-in for the platform that loads these plug-ins: options of a field.
 */
package com.elvevik.api.template;

public enum FieldOptions {
	AUTOMATIC_ENCRYPTION, AUTOSAVE_VIEW, CASCADE_ON_DELETED_REFERENCE, SEARCH_REQUIRE_REFERENCE_READ, MANUAL_ENCRYPTION, CASCADE_DELETE, SHOW_IN_WIZARD_SUMMARISE
}
