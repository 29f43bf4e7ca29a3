/*
 * A singleton settings object whose resource key also names the message bundle shared with
 * PasskeyDevice.
 */
package com.elvevik.plugins.passkey;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * Passkey settings: whether users without a passkey are asked to register one at sign-in.
 */
@ObjectDefinition(type = ObjectType.SINGLETON, resourceKey = PasskeyConfiguration.RESOURCE_KEY, bundle = PasskeyConfiguration.RESOURCE_KEY)
public class PasskeyConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "passkeyConfig";

	/**
	 * Starts false, so users are not asked to set up a passkey until an administrator turns it on.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean promptToSetup;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getPromptToSetup() {
		return promptToSetup;
	}

	public void setPromptToSetup(Boolean promptToSetup) {
		this.promptToSetup = promptToSetup;
	}
}
