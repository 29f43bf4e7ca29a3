/*
 * Stand-in for the platform that loads these plug-ins: how a field is shown in a form.
 */
package com.elvevik.api.template;

public enum FieldRenderer {
	DEFAULT, CHECKBOX, CSS_EDITOR, HTML_EDITOR, OPTIONAL, COLLECTION, JAVA_EDITOR, SET_PASSWORD, COLOR_CHOOSER, DROPDOWN, MARKDOWN_EDITOR, RICH_EDITOR, TEXT_EDITOR, TAGS, RADIO_BUTTON, DROPDOWN_MENU
}
