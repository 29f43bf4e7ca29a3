/*
 * Per-wizard holder for the default country chosen during setup. The wizard page seeds it from the
 * request locale, requires it to be non-blank, shows its country name on review and copies it into
 * the singleton configuration on finish.
 */
package com.elvevik.plugins.verification.phone;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(
		resourceKey = PhoneVerificationOptions.RESOURCE_KEY,
		type = ObjectType.OBJECT,
		bundle = "phoneConfiguration"
)
public class PhoneVerificationOptions extends AbstractUUIDEntity {

	private static final long serialVersionUID = -6900986500041057454L;
	
	public static final String RESOURCE_KEY = "phoneVerificationOptions";

	
	/**
	 * Required here and checked again in the wizard's validation step.
	 */
	@ObjectField(type=FieldType.COUNTRY)
	@Validator(type=ValidationType.REQUIRED)
	private String defaultCountry;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getDefaultCountry() {
		return defaultCountry;
	}

	public void setDefaultCountry(String defaultCountry) {
		this.defaultCountry = defaultCountry;
	}

}
