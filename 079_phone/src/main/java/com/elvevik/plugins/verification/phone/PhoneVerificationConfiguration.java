/*
 * Singleton settings entity for phone verification, also registered as an authentication
 * configuration with a phone icon. The phone service uses its default country to read numbers that
 * have no international prefix. The prompt flag and the minimum count decide whether the
 * enter-phone page is needed after login, and the setup wizard writes the default country here on
 * finish.
 */
package com.elvevik.plugins.verification.phone;

import com.elvevik.api.auth.AuthenticationConfig;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(
		resourceKey = PhoneVerificationConfiguration.RESOURCE_KEY,
		type = ObjectType.SINGLETON,
		bundle = "phoneConfiguration"
)
@ObjectViews( {
	@ObjectViewDefinition(value = "sms", bundle = "phoneConfiguration")
})
@AuthenticationConfig(
		resourceKey = PhoneVerificationConfiguration.RESOURCE_KEY,
		icon = "fa-phone"
)
public class PhoneVerificationConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -846434568795880277L;
	
	// Also used as the bundle and section key by the pages in this package.
	public static final String RESOURCE_KEY = "phoneConfiguration";
	
	@ObjectField(type=FieldType.COUNTRY, view = "phone")
	@Validator(type=ValidationType.REQUIRED)
	String defaultCountry; 

	@ObjectField(type=FieldType.BOOL, defaultValue = "false", view = "phone")
	Boolean promptForPhones;
	
	// Validated to the range 0 to 10; with 0 the enter-phone page never requires processing, since
	// no count is below 0.
	@ObjectField(type=FieldType.INTEGER, defaultValue = "0", view = "phone")
	@Validator(type = ValidationType.RANGE, value = "0-10", i18n = "phone.range")
	Integer minimumPhonesRequired;
	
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

	public Boolean getPromptForPhones() {
		return promptForPhones;
	}

	public void setPromptForPhones(Boolean promptForPhones) {
		this.promptForPhones = promptForPhones;
	}

	public Integer getMinimumPhonesRequired() {
		return minimumPhonesRequired;
	}

	public void setMinimumPhonesRequired(Integer minimumPhonesRequired) {
		this.minimumPhonesRequired = minimumPhonesRequired;
	}
	
}
