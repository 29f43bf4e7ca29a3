/*
 * Holds the name and address a checkout form collects to create a customer account. The template
 * layer defines it with the createAccount bundle, and it is not creatable from the generic object
 * screens.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

/**
 * The name and e-mail address of the account a customer registers at checkout.
 */
@ObjectDefinition(resourceKey = CRMAccount.RESOURCE_KEY, bundle = "createAccount", creatable = false)
public class CRMAccount extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * This key is the resource key the class's own ObjectDefinition annotation uses.
	 */
	public static final String RESOURCE_KEY = "crmAccount";

	/**
	 * REQUIRED makes a blank full name fail validation.
	 */
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	private String fullname;

	/**
	 * Both validators apply: a blank address fails REQUIRED and a malformed one fails EMAIL.
	 */
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	@Validator(type = ValidationType.EMAIL)
	private String email;

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
