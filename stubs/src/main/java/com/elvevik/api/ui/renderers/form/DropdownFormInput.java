/*
 * Stand-in for the platform that loads these plug-ins: a labelled drop-down (select) of a form;
 * options may be added after it is rendered.
 */
package com.elvevik.api.ui.renderers.form;

import com.elvevik.api.entity.AbstractObject;

import java.util.Collection;
import java.util.Objects;

import org.jsoup.nodes.Element;

public class DropdownFormInput {

	private final String resourceKey;
	private final String name;
	private final String bundle;
	private boolean decorated = true;
	private Element select;

	public DropdownFormInput(String resourceKey, String name, String bundle) {
		this.resourceKey = resourceKey;
		this.name = name;
		this.bundle = bundle;
	}

	/**
	 * Renders the select without its label.
	 */
	public void disableDecoration() {
		decorated = false;
	}

	public Element renderInput(Element parent, String value, boolean readOnly, String... classes) {
		if (decorated) {
			parent.appendElement("label").attr("for", resourceKey).attr("jad:bundle", bundle).attr("jad:i18n", resourceKey + ".name");
		}
		select = parent.appendElement("select").attr("id", resourceKey).attr("name", name).addClass("form-select").addClass(String.join(" ", classes)).addClass("form-select")
				.attr("data-value", value);
		if (readOnly) {
			select.attr("disabled", "disabled");
		}
		return select;
	}

	public void addInputValue(String value, String text) {
		select.appendElement("option").val(value).text(text);
	}

	/**
	 * An option for each object (its UUID, its name), the one with the given UUID selected.
	 */
	public void renderCollectionValues(Collection<? extends AbstractObject> objects, String selected) {
		for (var o : objects) {
			addInputValue(o.getUuid(), Objects.toString(o.getValue("name"), o.getUuid()));
		}
		setSelectedValue(selected, "");
	}

	public void setSelectedValue(String value, String text) {
		select.attr("data-value", value);
		for (var option : select.select("option")) {
			option.removeAttr("selected");
			if (option.val().equals(value)) {
				option.attr("selected", "selected");
			}
		}
	}
}
