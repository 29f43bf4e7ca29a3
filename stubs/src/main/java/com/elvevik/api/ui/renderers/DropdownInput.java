/*
 * Stand-in for the platform that loads these plug-ins: a drop-down form field (a select element);
 * options may be added after it is rendered, their text plain or an i18n key of a bundle. Beside
 * the select, a hidden input of the same name holds the value shown, for pages' scripts that read
 * input[name=...]; it is disabled, so a form posts the select alone.
 */
package com.elvevik.api.ui.renderers;

import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.Html;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.jsoup.nodes.Element;

public class DropdownInput {

	private final Element select;
	private final Element value;
	private final Element input;
	private final String bundle;

	public DropdownInput(String name, String bundle) {
		this.bundle = bundle;
		this.select = new Element("select").attr("name", name).attr("id", name).addClass("form-select")
				.attr("onchange", "this.nextElementSibling.value=this.value");
		this.value = new Element("input").attr("type", "hidden").attr("name", name).attr("disabled", "disabled");
		this.input = new Element("span").appendChild(select).appendChild(value);
	}

	public Element renderInput() {
		return input;
	}

	/**
	 * The hidden input takes the value of the option shown: the selected one, else the first.
	 */
	private void showValue() {
		var shown = select.selectFirst("option[selected]");
		value.val(shown != null ? shown.val() : select.children().isEmpty() ? "" : select.child(0).val());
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
		showValue();
	}

	public void addInputValue(String value, String label, boolean i18n) {
		addInputValue(value, label, i18n, bundle);
	}

	/**
	 * @return the option
	 */
	public Element addInputValue(String value, String label, boolean i18n, String bundle) {
		var option = select.appendElement("option").attr("value", value);
		if (i18n) {
			option.appendChild(Html.i18n(bundle, label));
		} else {
			option.text(label);
		}
		showValue();
		return option;
	}

	/**
	 * Selects the option of that value, adding it where it is missing.
	 */
	public void setDefaultValue(String label, String value, boolean i18n, String bundle) {
		var found = select.selectFirst("option[value=" + value + "]");
		if (found == null) {
			addInputValue(value, label, i18n, bundle);
			found = select.children().last();
		}
		select.select("option").removeAttr("selected");
		found.attr("selected", "selected");
		showValue();
	}

	/**
	 * An option for each template (its resource key, or where i18n the text of <resourceKey>.name
	 * in its bundle), the one of the selected resource key selected.
	 */
	/**
	 * An option for each named object (its UUID as value, its name as text), the one of the
	 * selected UUID selected.
	 */
	public Element renderInputWithValues(Iterable<? extends com.elvevik.api.repository.NamedUUIDEntity> objects, String selected, boolean i18n) {
		for (var o : objects) {
			addInputValue(o.getUuid(), o.getName(), false, null);
			if (o.getUuid().equals(selected)) {
				select.children().last().attr("selected", "selected");
			}
		}
		showValue();
		return input;
	}

	public Element renderInputWithValues(Collection<ObjectTemplate> templates, String selected, boolean i18n) {
		for (var t : templates) {
			addInputValue(t.getResourceKey(), i18n ? t.getResourceKey() + ".name" : t.getResourceKey(), i18n, t.getBundle());
			if (t.getResourceKey().equals(selected)) {
				select.children().last().attr("selected", "selected");
			}
		}
		showValue();
		return input;
	}
}
