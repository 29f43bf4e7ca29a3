/*
 * Holds the system-wide singleton settings for signing in users with Google: a client id, a client
 * secret and an authorization domain, each read and written through a plain getter and setter. One
 * resource key ties the object definition, the configuration page entry and getResourceKey
 * together, so all three stay in step.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(
		resourceKey = GoogleSystemConfiguration.RESOURCE_KEY, 
		type = ObjectType.SINGLETON, 
		system = true,
		bundle = "googleUsersConfiguration")
@ConfigurationItem(
		resourceKey = GoogleSystemConfiguration.RESOURCE_KEY,
		icon = "fa-google",
		iconGroup = "fa-brands",
		bundle = "googleUsersConfiguration",
		system = true)
public class GoogleSystemConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -1512014864377672044L;

	public static final String RESOURCE_KEY = "googleSystemConfiguration";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public GoogleSystemConfiguration() {
		super();
	}

	@ObjectField(
			type = FieldType.TEXT)
	String clientId;

	/**
	 * Declared as a password field with the automatic-encryption option and set-password renderer,
	 * yet its getter and setter pass the value through as is.
	 */
	@ObjectField(
			type = FieldType.PASSWORD,
			options = FieldOptions.AUTOMATIC_ENCRYPTION,
			renderer = FieldRenderer.SET_PASSWORD)
	String clientSecret;

	/**
	 * Carries both a required and a domain validator, while clientId and clientSecret carry no
	 * validators here.
	 */
	@ObjectField(
			type = FieldType.TEXT)
	@Validators(value = {
			@Validator(type = ValidationType.DOMAIN),
			@Validator(type = ValidationType.REQUIRED)
	})
	String authorizationDomain;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getAuthorizationDomain() {
		return authorizationDomain;
	}

	public void setAuthorizationDomain(String authorizationDomain) {
		this.authorizationDomain = authorizationDomain;
	}
}
