/*
 * Configures a contact wizard starter with an optional start page, made of a heading and Markdown
 * content, plus a switch for attachments. ignoredFields derives the fields to leave out from that
 * switch, so turning attachments off drops the attachments field.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = ContactWizardStarter.RESOURCE_KEY, bundle = "conversationStarters")
@GenerateEventTemplates
public class ContactWizardStarter extends FormStarter {


	private static final long serialVersionUID = -6494309554242694233L;
	
	public static final String RESOURCE_KEY = "contactWizard";

	/**
	 * Defaults to true and is rendered as a checkbox; unlike the heading and content fields, it
	 * has no required validator.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = "form", renderer = FieldRenderer.CHECKBOX)
	Boolean useStartPage;
	
	@ObjectField(type = FieldType.TEXT, view = "form")
	@Validator(type = ValidationType.REQUIRED)
	String startHeading;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = "form", renderer = FieldRenderer.MARKDOWN_EDITOR)
	@Validator(type = ValidationType.REQUIRED)
	String startContent;

	/**
	 * Sits in the conversation view rather than the form view, and drives ignoredFields below.
	 */
	@ObjectField(type = FieldType.BOOL, view = "conversation")
	Boolean allowAttachment;

	public Boolean getAllowAttachment() {
		return allowAttachment;
	}

	public void setAllowAttachment(Boolean allowAttachment) {
		this.allowAttachment = allowAttachment;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getUseStartPage() {
		return useStartPage;
	}

	public void setUseStartPage(Boolean useStartPage) {
		this.useStartPage = useStartPage;
	}

	public String getStartHeading() {
		return startHeading;
	}

	public void setStartHeading(String startHeading) {
		this.startHeading = startHeading;
	}

	public String getStartContent() {
		return startContent;
	}

	public void setStartContent(String startContent) {
		this.startContent = startContent;
	}

	/**
	 * Example: allowAttachment true gives an empty array, and false gives an array holding only
	 * "attachments".
	 */
	public String[] ignoredFields() {
		if (allowAttachment) {
			return new String[] {};
		}

		return new String[] {"attachments"};
	}

}
