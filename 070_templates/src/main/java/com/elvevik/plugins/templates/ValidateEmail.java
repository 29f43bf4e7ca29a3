/*
 * The form object bound from the posted wizard form under resourceKey validateEmail. Its code
 * field is required, so an empty code is refused before it is compared with the mailed code.
 */
package com.elvevik.plugins.templates;

import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.wizards.WizardUUIDEntity;

/**
 * The code a person types into ValidateEmailSection.
 */
@ObjectDefinition(resourceKey = ValidateEmail.RESOURCE_KEY)
public class ValidateEmail extends WizardUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "validateEmail";

	@ObjectField
	@Validator(type = ValidationType.REQUIRED)
	String code;

	public String getCode() {
		return code;
	}
}
