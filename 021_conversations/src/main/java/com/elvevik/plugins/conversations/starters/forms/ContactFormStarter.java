/*
 * Configures a contact form starter: a required heading and HTML page content, two switches that
 * turn off the message and phone fields, and a required action label that defaults to "Send
 * Message". All fields sit in the form view with weights from 100 to 500, and the class registers
 * under contactForm in the conversationStarters bundle. GenerateEventTemplates is applied to the
 * type.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = ContactFormStarter.RESOURCE_KEY, bundle = "conversationStarters")
@GenerateEventTemplates
public class ContactFormStarter extends FormStarter {


	private static final long serialVersionUID = -6494309554242694233L;
	
	public static final String RESOURCE_KEY = "contactForm";

	/**
	 * Required, and carries the lowest weight of the form-view fields.
	 */
	@ObjectField(type = FieldType.TEXT, view = "form", weight = 100, bundle = "conversationStarters")
	@Validator(type = ValidationType.REQUIRED)
	String pageHeading;
	
	/**
	 * Edited with the HTML editor, so the stored value is HTML rather than plain text.
	 */
	@ObjectField(type = FieldType.TEXT_AREA, view = "form", renderer = FieldRenderer.HTML_EDITOR, weight = 200, bundle = "conversationStarters")
	@Validator(type = ValidationType.REQUIRED)
	String pageContent;
	
	@ObjectField(type = FieldType.BOOL, view = "form", weight = 300, bundle = "conversationStarters")
	Boolean disableMessageField;
	
	@ObjectField(type = FieldType.BOOL, view = "form", weight = 400, bundle = "conversationStarters")
	Boolean disablePhoneField;
	

	@ObjectField(type = FieldType.TEXT, defaultValue = "Send Message", view = "form", weight = 500, bundle = "conversationStarters")
	@Validator(type = ValidationType.REQUIRED)
	String actionName;
	

	/**
	 * Uses the shared constant, so this key always matches the one in the annotation.
	 */
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getPageHeading() {
		return pageHeading;
	}

	public void setPageHeading(String pageHeading) {
		this.pageHeading = pageHeading;
	}

	public String getPageContent() {
		return pageContent;
	}

	public void setPageContent(String pageContent) {
		this.pageContent = pageContent;
	}


	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	
	public Boolean getDisableMessageField() {
		return disableMessageField;
	}

	public void setDisableMessageField(Boolean disableMessageField) {
		this.disableMessageField = disableMessageField;
	}

	public Boolean getDisablePhoneField() {
		return disablePhoneField;
	}

	public void setDisablePhoneField(Boolean disablePhoneField) {
		this.disablePhoneField = disablePhoneField;
	}

	
	
	

}
