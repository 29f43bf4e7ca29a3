package com.elvevik.plugins.templates;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;

/**
 * The subject and HTML text of a message. Tokens written ${name} in either are filled from the
 * resolver the message is sent with.
 */
public class MessageContent extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField(weight = 0)
	String subject;

	@ObjectField(type = FieldType.TEXT_AREA, weight = 10)
	String htmlText;

	@ObjectField(type = FieldType.BOOL, weight = 20)
	boolean enabled = true;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getHtmlText() {
		return htmlText;
	}

	public void setHtmlText(String htmlText) {
		this.htmlText = htmlText;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
