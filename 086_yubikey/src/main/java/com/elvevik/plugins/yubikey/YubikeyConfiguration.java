/*
 * Singleton settings for the YubiKey module: the Yubico API client id and secret, whether login
 * prompts users without a key to set one up, and whether users may skip enrolment and how many
 * times.
 */
package com.elvevik.plugins.yubikey;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(type = ObjectType.SINGLETON, resourceKey = YubikeyConfiguration.RESOURCE_KEY)
public class YubikeyConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -6919474537708144476L;

	/**
	 * Also serves as the i18n bundle and step key, and as the last segment of the configuration
	 * page path.
	 */
	public static final String RESOURCE_KEY = "yubikeyConfig";
	
	@ObjectField(type = FieldType.INTEGER)
	Integer clientId;
	
	/**
	 * Stored encrypted and encrypted by hand; YubikeyAuthenticationPage decrypts it with
	 * EncryptionService before building the Yubico client.
	 */
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.MANUAL_ENCRYPTION, renderer = FieldRenderer.SET_PASSWORD)
	String secretKey;
	
	/**
	 * Read by YubikeyAuthenticationPage.requiresProcessing for login policies.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean promptToSetup;
	
	/**
	 * Gates the skip link on the page and the skip endpoint in YubikeyController.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean allowSkip;
	
	/**
	 * Cap compared with the per-user sum of logged skips; with the default of 5, the sixth skip is
	 * refused.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "5")
	Integer maximumSkips;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	public Integer getClientId() {
		return clientId;
	}

	public void setClientId(Integer clientId) {
		this.clientId = clientId;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	
	public Boolean getPromptToSetup() {
		return promptToSetup;
	}

	public void setPromptToSetup(Boolean promptToSetup) {
		this.promptToSetup = promptToSetup;
	}

	public Integer getMaximumSkips() {
		return maximumSkips;
	}

	public void setMaximumSkips(Integer maximumSkips) {
		this.maximumSkips = maximumSkips;
	}

	public Boolean getAllowSkip() {
		return allowSkip;
	}

	public void setAllowSkip(Boolean allowSkip) {
		this.allowSkip = allowSkip;
	}

}
