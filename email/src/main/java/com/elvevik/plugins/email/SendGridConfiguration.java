/*
 * Holds one system-wide object with a single field, apiKey2. It is stored as a singleton under the
 * resource key sendGridConfiguration and can be read through its getter.
 */
package com.elvevik.plugins.email;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The system-wide SendGrid account used for marketing contact lists.
 */
@ObjectDefinition(resourceKey = SendGridConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true)
public class SendGridConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "sendGridConfiguration";

	/**
	 * Filled in from the stored object; this class gives it a getter and no setter.
	 */
	@ObjectField
	String apiKey2;

	public String getApiKey2() {
		return apiKey2;
	}
}
