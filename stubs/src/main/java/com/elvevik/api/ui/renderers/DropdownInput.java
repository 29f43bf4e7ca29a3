/*
 * Stand-in for the platform that loads these plug-ins: a drop-down (select) whose options may be
 * added after it is rendered; an option's text is plain or an i18n key of a bundle.
 */
package com.elvevik.api.ui.renderers;

import com.elvevik.api.template.ObjectTemplate;

import java.util.Collection;

import org.jsoup.nodes.Element;

public class DropdownInput {

	private final String name;
	private final String bundle;
	private Element select;

	public DropdownInput(String name, String bundle) {
		this.name = name;
		this.bundle = bundle;
	}

	public Element renderInput() {
		if (select == null) {
			select = new Element("select").attr("id", name).attr("name", name).addClass("form-select");
		}
		return select;
	}

	public void addInputValue(String value, String label, boolean i18n) {
		addInputValue(value, label, i18n, bundle);
	}

	public void addInputValue(String value, String label, boolean i18n, String bundle) {
		var option = renderInput().appendElement("option").val(value);
		if (i18n) {
			option.attr("jad:bundle", bundle).attr("jad:i18n", label);
		} else {
			option.text(label);
		}
	}

	/**
	 * Selects the option of that value, adding it where it is missing.
	 */
	public void setDefaultValue(String label, String value, boolean i18n, String bundle) {
		var found = renderInput().selectFirst("option[value=" + value + "]");
		if (found == null) {
			addInputValue(value, label, i18n, bundle);
			found = select.children().last();
		}
		select.select("option").removeAttr("selected");
		found.attr("selected", "selected");
	}

	/**
	 * An option for each template (its name, or with i18n the key <resourceKey>.name of its bundle), the one of that resource key
	 * selected.
	 */
	public Element renderInputWithValues(Collection<ObjectTemplate> templates, String selected, boolean i18n) {
		for (var t : templates) {
			addInputValue(t.getResourceKey(), i18n ? t.getResourceKey() + ".name" : t.getResourceKey(), i18n, t.getBundle());
			if (t.getResourceKey().equals(selected)) {
				select.children().last().attr("selected", "selected");
			}
		}
		return select;
	}
}
