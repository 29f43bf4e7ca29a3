/*
 * Stand-in for the platform that loads these plug-ins: writes the form of a template page's
 * template into an element (a labelled input per field that is not hidden); and offers the
 * placeholders set for this request to the text inputs of a form, as a list to choose from.
 */
package com.elvevik.api.ui.pages.ext;

import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.pages.TemplatePage;

import java.util.List;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

@Component
public class ObjectRenderer {

	private final ThreadLocal<List<String>> parameters = new ThreadLocal<>();

	public void setParameters(List<String> parameters) {
		this.parameters.set(parameters);
	}

	public void process(Document document, Element element, Page page) {
		var template = ((TemplatePage) page).getTemplate();
		for (var f : template.getFields()) {
			if (f.isHidden()) {
				continue;
			}
			var key = f.getResourceKey();
			var name = Objects.toString(f.getFormVariable(), key);
			var group = element.appendElement("div").addClass("mb-3");
			group.appendElement("label").attr("for", key).attr("jad:bundle", template.getBundle()).attr("jad:i18n", key + ".name");
			Element input;
			if (f.getFieldType() == FieldType.TEXT_AREA) {
				input = group.appendElement("textarea").text(Objects.toString(f.getDefaultValue(), ""));
			} else {
				input = group.appendElement("input").attr("type", switch (f.getFieldType()) {
				case ATTACHMENT, FILE, IMAGE -> "file";
				case PASSWORD -> "password";
				case BOOL -> "checkbox";
				case INTEGER -> "number";
				case DATE -> "date";
				default -> "text";
				});
				if (!input.attr("type").equals("file")) {
					input.val(Objects.toString(f.getDefaultValue(), ""));
				}
			}
			input.attr("id", key).attr("name", name).addClass("form-control");
			if (f.getValidators().stream().anyMatch(v -> v.type() == ValidationType.REQUIRED)) {
				input.attr("required", "required");
			}
		}
		offerParameters(element);
	}

	/**
	 * Offers the placeholders set for this request (then forgotten) to the text inputs of the form.
	 */
	public void offerParameters(Element form) {
		var list = parameters.get();
		parameters.remove();
		if (list == null || list.isEmpty()) {
			return;
		}
		var datalist = form.appendElement("datalist").attr("id", "parameters");
		for (var p : list) {
			datalist.appendElement("option").val(p);
		}
		form.select("input[type=text], input:not([type])").attr("list", "parameters");
	}
}
