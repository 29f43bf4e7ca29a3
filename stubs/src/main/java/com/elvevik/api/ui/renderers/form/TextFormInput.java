/*
 * Stand-in for the platform that loads these plug-ins: a labelled text input of a form, for a field
 * of an object template.
 */
package com.elvevik.api.ui.renderers.form;

import com.elvevik.api.template.ObjectTemplate;

import org.jsoup.nodes.Element;

public class TextFormInput {

	protected final String resourceKey;
	protected final String name;
	protected final String bundle;

	public TextFormInput(ObjectTemplate template, String resourceKey, String name, String bundle) {
		this.resourceKey = resourceKey;
		this.name = name;
		this.bundle = bundle;
	}

	protected String inputType() {
		return "text";
	}

	public Element renderInput(Element parent, String value, boolean readOnly) {
		parent.appendElement("label").attr("for", resourceKey).attr("jad:bundle", bundle).attr("jad:i18n", resourceKey + ".name");
		var input = parent.appendElement("input").attr("type", inputType()).attr("id", resourceKey).attr("name", name)
				.addClass("form-control").val(value);
		if (readOnly) {
			input.attr("readonly", "readonly");
		}
		return input;
	}
}
