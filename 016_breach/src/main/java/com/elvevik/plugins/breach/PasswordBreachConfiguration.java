/*
 * Singleton settings read by the breach service, the post-logon page and the check endpoint. Its
 * declared defaults turn checking on and reuse clean results for seven days. Field annotations set
 * how each value is typed, edited and stored, and the getters return the stored boxed values
 * unchanged.
 */
package com.elvevik.plugins.breach;

import com.elvevik.api.auth.AuthenticationConfig;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(resourceKey = PasswordBreachConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@AuthenticationConfig(icon = "fa-user-secret", resourceKey = PasswordBreachConfiguration.RESOURCE_KEY)
public class PasswordBreachConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1184634869490657661L;

	public static final String RESOURCE_KEY = "passwordBreachConfig";
	
	/**
	 * Gates the verifyPassword listener in the service; direct calls from the check endpoint don't
	 * read it.
	 */
	@ObjectField(type=FieldType.BOOL, defaultValue = "true")
	Boolean enabled;
	
	/**
	 * Gates the post-logon check page on both of its decision paths.
	 */
	@ObjectField(type=FieldType.BOOL, defaultValue = "true")
	Boolean logonCheck;

	/**
	 * Returned by the check endpoint when an existing password is found breached at logon.
	 */
	@ObjectField(type=FieldType.TEXT_AREA, defaultValue = "Your password has been checked against known data breach databases and identified as being exposed in recent breach. You are required to change your password immediately to secure your account.")
	String passwordBreachedMessage;
	
	/**
	 * Becomes the message of the PasswordBreachedException thrown on any match.
	 */
	@ObjectField(type=FieldType.TEXT_AREA, defaultValue = "The password provided cannot be used because it has been identified as being exposed in a known data breach. You need to provide an alternative password to secure your account.")
	String newPasswordBreachMessage;
	
	/**
	 * Sent as the hibp-api-key header and stored with automatic encryption.
	 */
	@ObjectField(type=FieldType.TEXT, options = { FieldOptions.AUTOMATIC_ENCRYPTION })
	String apiKey;
	
	/**
	 * Days for which a clean result is reused; the service negates it to find the oldest
	 * acceptable record.
	 */
	@ObjectField(type=FieldType.INTEGER, defaultValue = "7")
	Integer checkThresholdDays;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getPasswordBreachedMessage() {
		return passwordBreachedMessage;
	}

	public void setPasswordBreachedMessage(String passwordBreachedMessage) {
		this.passwordBreachedMessage = passwordBreachedMessage;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public Boolean getLogonCheck() {
		return logonCheck;
	}

	public void setLogonCheck(Boolean logonCheck) {
		this.logonCheck = logonCheck;
	}

	public String getNewPasswordBreachMessage() {
		return newPasswordBreachMessage;
	}

	public void setNewPasswordBreachMessage(String newPasswordBreachMessage) {
		this.newPasswordBreachMessage = newPasswordBreachMessage;
	}

	public Integer getCheckThresholdDays() {
		return checkThresholdDays;
	}

	public void setCheckThresholdDays(Integer checkThresholdDays) {
		this.checkThresholdDays = checkThresholdDays;
	}

	
	
}
