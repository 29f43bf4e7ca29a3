/*
 * Holds the fields shared by the forms of a contact-form starter, with subclasses adding their
 * own. Name and message carry the REQUIRED validator, and the address carries only the EMAIL
 * validator.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

/**
 * The base of the forms a contact-form starter shows: who writes, their address and message, and
 * the starter the form belongs to.
 */
public abstract class StarterFormTemplate extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.TEXT, weight = 100)
	@Validator(type = ValidationType.REQUIRED)
	String name;

	/**
	 * Only EMAIL is set here, not REQUIRED.
	 */
	@ObjectField(type = FieldType.TEXT, weight = 150)
	@Validator(type = ValidationType.EMAIL)
	String emailAddress;

	@ObjectField(type = FieldType.TEXT_AREA, weight = 300)
	@Validator(type = ValidationType.REQUIRED)
	String message;

	/**
	 * Carries no validator or weight; it refers to the starter the form belongs to.
	 */
	@ObjectField(type = FieldType.OBJECT_REFERENCE)
	UUIDReference starterForm;

	public String getName() {
		return name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getMessage() {
		return message;
	}

	public UUIDReference getStarterForm() {
		return starterForm;
	}
}
