/*
 * Declares a singleton system configuration entity that holds a client id, a client secret and a
 * redirect domain for Gmail access, and lists it as a system configuration item. Both class
 * annotations and getResourceKey use the same resource key and bundle, which tie the stored object
 * to its configuration page entry. Each value is a plain field with a getter and setter.
 */
package com.elvevik.plugins.expenses;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(resourceKey = GmailSystemConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true,
	bundle = "gmailSystemConfiguration")
@ConfigurationItem(resourceKey = GmailSystemConfiguration.RESOURCE_KEY, icon = "fa-google", 
iconGroup = "fa-brands", bundle = "gmailSystemConfiguration", system = true)
public class GmailSystemConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -1512014864377672044L;

	/**
	 * Both class annotations and getResourceKey read this constant, so renaming it moves the
	 * object's key in every place at once.
	 */
	public static final String RESOURCE_KEY = "gmailSystemConfiguration";
	
	@ObjectField(type = FieldType.TEXT)
	String clientId;
	
	/**
	 * Declared as a password field with automatic encryption, unlike the two text fields; the
	 * accessors below only read and write this field.
	 */
	@ObjectField(type = FieldType.PASSWORD, options = { FieldOptions.AUTOMATIC_ENCRYPTION })
	String clientSecret;
	
	@ObjectField(type = FieldType.TEXT)
	String redirectDomain;

	/**
	 * Returns the constant the annotations use, so the entity reports the key it was registered
	 * under.
	 */
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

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

	public String getRedirectDomain() {
		return redirectDomain;
	}

	public void setRedirectDomain(String redirectDomain) {
		this.redirectDomain = redirectDomain;
	}

}
