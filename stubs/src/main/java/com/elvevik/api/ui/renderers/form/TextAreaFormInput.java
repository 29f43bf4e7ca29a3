/*
 * Stand-in for the platform that loads these plug-ins: a labelled text area of a form.
 */
package com.elvevik.api.ui.renderers.form;

import org.jsoup.nodes.Element;

public class TextAreaFormInput {

	private final String resourceKey;
	private final String name;
	private final String bundle;
	private final int rows;

	public TextAreaFormInput(String resourceKey, String name, String bundle, int rows) {
		this.resourceKey = resourceKey;
		this.name = name;
		this.bundle = bundle;
		this.rows = rows;
	}

	public Element renderInput(Element parent, String value, String[] classes) {
		parent.appendElement("label").attr("for", resourceKey).attr("jad:bundle", bundle).attr("jad:i18n", resourceKey + ".name");
		var area = parent.appendElement("textarea").attr("id", resourceKey).attr("name", name)
				.attr("rows", String.valueOf(rows)).addClass("form-control").text(value);
		for (var c : classes) {
			area.addClass(c);
		}
		return area;
	}
}
