/*
 * Stand-in for the platform that loads these plug-ins: a labelled check box of a form, checked for
 * the value "true".
 */
package com.elvevik.api.ui.renderers.form;

import org.jsoup.nodes.Element;

public class BooleanFormInput {

	private final String resourceKey;
	private final String name;
	private final String bundle;
	private boolean decorated = true;

	public BooleanFormInput(String resourceKey, String name, String bundle) {
		this.resourceKey = resourceKey;
		this.name = name;
		this.bundle = bundle;
	}

	/**
	 * Renders the check box without its label.
	 */
	public void disableDecoration() {
		decorated = false;
	}

	public Element renderInput(Element parent, String value, boolean readOnly, String[] classes) {
		var box = parent.appendElement("input").attr("type", "checkbox").attr("id", resourceKey).attr("name", name)
				.val("true").addClass("form-check-input");
		decorate(box);
		if ("true".equals(value)) {
			box.attr("checked", "checked");
		}
		if (readOnly) {
			box.attr("disabled", "disabled");
		}
		for (var c : classes) {
			box.addClass(c);
		}
		if (decorated) {
			parent.appendElement("label").attr("for", resourceKey).addClass("form-check-label").attr("jad:bundle", bundle)
					.attr("jad:i18n", resourceKey + ".name");
		}
		return box;
	}

	protected void decorate(Element box) {
	}
}
