/*
 * Stand-in for the platform that loads these plug-ins: a labelled input that looks objects up by a
 * field (through a JSON table URL) and submits the chosen object's value field.
 */
package com.elvevik.api.ui.renderers.form;

import org.jsoup.nodes.Element;

public class FieldSearchFormInput {

	private final String resourceKey;
	private final String name;
	private final String bundle;
	private final String url;
	private final String nameField;
	private final String valueField;

	public FieldSearchFormInput(String resourceKey, String name, String bundle, String url, String nameField,
			String searchBundle, String valueField) {
		this.resourceKey = resourceKey;
		this.name = name;
		this.bundle = bundle;
		this.url = url;
		this.nameField = nameField;
		this.valueField = valueField;
	}

	public Element renderInput(Element parent, String value, String text, boolean readOnly, boolean required) {
		parent.appendElement("label").attr("for", resourceKey).attr("jad:bundle", bundle).attr("jad:i18n", resourceKey + ".name");
		var input = parent.appendElement("input").attr("type", "text").attr("id", resourceKey).attr("name", name)
				.attr("data-url", url).attr("data-name", nameField).attr("data-value", valueField)
				.addClass("form-control").val(value).attr("placeholder", text);
		if (readOnly) {
			input.attr("readonly", "readonly");
		}
		if (required) {
			input.attr("required", "required");
		}
		return input;
	}
}
