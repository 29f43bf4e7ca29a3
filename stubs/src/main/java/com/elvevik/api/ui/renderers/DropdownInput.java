/*
 * Stand-in for the platform that loads these plug-ins: a drop-down form field (a select element).
 */
package com.elvevik.api.ui.renderers;

import com.elvevik.api.ui.Html;

import java.util.Map;
import java.util.TreeMap;

import org.jsoup.nodes.Element;

public class DropdownInput {

	private final Element select;
	private final String bundle;

	public DropdownInput(String name, String bundle) {
		this.bundle = bundle;
		this.select = new Element("select").attr("name", name).attr("id", name).addClass("form-select");
	}

	public Element renderInput() {
		return select;
	}

	/**
	 * One option a value, labelled with its text (or, where i18n, the text of that key in the
	 * bundle), in order of label; the default value selected.
	 */
	public void renderValues(Map<String, String> values, String defaultValue, boolean i18n) {
		var byLabel = new TreeMap<String, String>();
		values.forEach((value, label) -> byLabel.put(label + "\0" + value, value));
		for (var e : byLabel.entrySet()) {
			var label = e.getKey().substring(0, e.getKey().indexOf('\0'));
			var option = select.appendElement("option").attr("value", e.getValue());
			if (i18n) {
				option.appendChild(Html.i18n(bundle, label));
			} else {
				option.text(label);
			}
			if (e.getValue().equals(defaultValue)) {
				option.attr("selected", "selected");
			}
		}
	}
}
