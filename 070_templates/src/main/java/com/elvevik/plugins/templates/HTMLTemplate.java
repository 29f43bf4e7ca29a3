package com.elvevik.plugins.templates;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * An HTML frame for messages (a vendor's letterhead): the message text takes the place of
 * ${htmlContent} in it.
 */
@ObjectDefinition(resourceKey = HTMLTemplate.RESOURCE_KEY)
public class HTMLTemplate extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "htmlTemplates";

	@ObjectField(weight = 0)
	String name;

	@ObjectField(type = FieldType.TEXT_AREA, weight = 10)
	String html;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
