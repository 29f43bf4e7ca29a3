/*
 * Singleton settings record for email code authentication, kept through the singleton object
 * database and edited on one form view. Its annotations give each field's form type, default and
 * allowed range, so the settings form and its checks come from them. The provider reads the record
 * afresh on each use: the code length when a code is made, the cloud flag when a code is sent, and
 * the prompt flag and minimum count when deciding whether a user must add addresses at login.
 */
package com.elvevik.plugins.authentication.email;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = "emailAuthenticationConfiguration", type = ObjectType.SINGLETON, bundle = EmailAuthentication.RESOURCE_KEY)
@ObjectViews(@ObjectViewDefinition(value = "emailAuthentication", bundle = EmailAuthentication.RESOURCE_KEY))
public class EmailAuthenticationConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 5117426625825818449L;

	/**
	 * Also used by the authentication step to build this record's configuration page path.
	 */
	public static final String RESOURCE_KEY = "emailAuthenticationConfiguration";
	
	/**
	 * Number of characters in each one-time code; validated to 4–16, default 6.
	 */
	@ObjectField(view = "emailAuthentication", type = FieldType.INTEGER, defaultValue = "6")
	@Validator(type = ValidationType.RANGE, value = "4-16", i18n = "code.range")
	Integer codeLength;
	
	/**
	 * When true, the provider switches the message service to its cloud service for each code
	 * email.
	 */
	@ObjectField(view = "emailAuthentication", type = FieldType.BOOL, defaultValue = "true")
	Boolean useCloudService;
	
	/**
	 * When true, users below the minimum address count are sent to the address-entry page after
	 * login.
	 */
	@ObjectField(view = "emailAuthentication", type = FieldType.BOOL, defaultValue = "false")
	Boolean promptForEmails;

	/**
	 * Required number of addresses counting primary and secondary ones; 0–10, default 1, so 0
	 * makes every user sufficient.
	 */
	@Validator(type = ValidationType.RANGE, value = "0-10", i18n = "email.range")
	@ObjectField(view = "emailAuthentication", type = FieldType.INTEGER, defaultValue = "1")
	Integer minimumEmailsRequired;
	
	public Integer getCodeLength() {
		return codeLength;
	}

	public void setCodeLength(Integer codeLength) {
		this.codeLength = codeLength;
	}

	public Boolean getUseCloudService() {
		return useCloudService;
	}

	public void setUseCloudService(Boolean useCloudService) {
		this.useCloudService = useCloudService;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getPromptForEmails() {
		return promptForEmails;
	}

	public void setPromptForEmails(Boolean promptForEmails) {
		this.promptForEmails = promptForEmails;
	}

	public Integer getMinimumEmailsRequired() {
		return minimumEmailsRequired;
	}

	public void setMinimumEmailsRequired(Integer minimumEmailsRequired) {
		this.minimumEmailsRequired = minimumEmailsRequired;
	}

}
