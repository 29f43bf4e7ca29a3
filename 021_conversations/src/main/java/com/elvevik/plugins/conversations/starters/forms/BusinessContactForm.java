/*
 * Extends the user contact form with a required company name and registers under its own resource
 * key, businessForm.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = BusinessContactForm.RESOURCE_KEY, type = ObjectType.OBJECT)
public class BusinessContactForm extends UserContactForm {

	private static final long serialVersionUID = 2853579777007139754L;

	public static final String RESOURCE_KEY = "businessForm";
	
	@ObjectField(type = FieldType.TEXT, weight = 200)
	@Validator(type = ValidationType.REQUIRED)
	String companyName;
	
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * Overrides the inherited key, so objects of this type report businessForm, the same key used
	 * in the annotation.
	 */
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
