/*
 * Stand-in for the platform that loads these plug-ins: a labelled drop-down (select) of a form;
 * options may be added after it is rendered.
 */
package com.elvevik.api.ui.renderers.form;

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

	public Element renderInput(Element parent, String value, boolean readOnly, String cssClass) {
		return renderInput(parent, value, readOnly).addClass(cssClass);
	}

	/**
	 * An option for each named object, its UUID as value; the one of the given UUID is selected.
	 */
	public void renderCollectionValues(java.util.Collection<? extends com.elvevik.api.repository.NamedUUIDEntity> objects, String selected) {
		for (var o : objects) {
			addInputValue(o.getUuid(), o.getName());
		}
		setSelectedValue(selected, null);
	}

	public void addInputValue(String value, String text) {
		select.appendElement("option").val(value).text(text);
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
