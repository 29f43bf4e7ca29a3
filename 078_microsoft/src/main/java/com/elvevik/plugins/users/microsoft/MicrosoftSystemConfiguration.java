/*
 * Defines a single system-wide configuration record holding a client identifier, a client secret
 * and an authorization domain. It is declared both as a singleton object definition and as a
 * configuration page item under the same resource key and bundle.
 */
package com.elvevik.plugins.users.microsoft;

import java.io.Serial;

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

@ObjectDefinition(resourceKey = MicrosoftSystemConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true, bundle = "microsoftUsersConfiguration")
@ConfigurationItem(resourceKey = MicrosoftSystemConfiguration.RESOURCE_KEY, icon = "fa-microsoft", iconGroup = "fa-brands", bundle = "microsoftUsersConfiguration", system = true)
public class MicrosoftSystemConfiguration extends SingletonUUIDEntity {

	@Serial
	private static final long serialVersionUID = -1512014864377672044L;

	/**
	 * Shared by both class annotations and returned by getResourceKey, so changing it moves the
	 * object definition, the configuration item and the lookup key together.
	 */
	public static final String RESOURCE_KEY = "microsoftSystemConfiguration";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@ObjectField(type = FieldType.TEXT)
	String clientId;
	
	/**
	 * Stored with automatic encryption and shown through the set-password renderer rather than as
	 * plain text.
	 */
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION, renderer = FieldRenderer.SET_PASSWORD)
	String clientSecret;
	
	@ObjectField(type = FieldType.TEXT)
	@Validators({
		// The domain check and the required check both apply to this field; the other two fields
		// carry no validators.
		@Validator(type = ValidationType.DOMAIN),
		@Validator(type = ValidationType.REQUIRED)
	})
	String authorizationDomain;
	
}
