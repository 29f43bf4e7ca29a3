/*
 * Holds a single key rotation policy as a singleton entity; field annotations declare defaults,
 * validation rules and the view each field belongs to. The policy view covers enforcement,
 * validity period, minimum RSA size and required key types. The notification view covers whether
 * reminders are sent, on which days before expiry, and at what time. KeyRotationServiceImpl reads
 * the policy when keys are created and when scheduling reminders, and KeyRotationReminderTask
 * reads it on each run.
 */
package com.elvevik.plugins.sshteam.common;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.keys.PublicKeyType;

import java.util.Collection;

@ObjectDefinition(resourceKey = KeyRotationPolicy.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ObjectViews({
	@ObjectViewDefinition(value = KeyRotationPolicy.POLICY_VIEW, bundle = KeyRotationPolicy.RESOURCE_KEY),
	@ObjectViewDefinition(value = KeyRotationPolicy.NOTIFICATION_VIEW, bundle = KeyRotationPolicy.RESOURCE_KEY, weight = 50)
})
public class KeyRotationPolicy extends SingletonUUIDEntity {

	private static final long serialVersionUID = -5723986275055204916L;

	public static final String RESOURCE_KEY = "keyRotation";
	public static final String POLICY_VIEW = "policy";
	public static final String NOTIFICATION_VIEW = "notification";
	
	// When true, new RSA keys below minimumRSA are rejected and every new key gets an expiry date.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	@ObjectView(POLICY_VIEW)
	Boolean enforcePolicy;

	// Number of days added to today to set a new key's expiry when enforcement is on; with the
	// default of 90, a key added today expires 90 days from today.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "90")
	@Validator(type = ValidationType.RANGE, value = "1-365")
	@ObjectView(POLICY_VIEW)
	Integer validForDays;
	
	// RSA keys whose bit length is below this value are rejected at creation, but only when
	// enforcePolicy is true.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "2048")
	@Validator(type = ValidationType.RANGE, value = "1024-15360")
	@ObjectView(POLICY_VIEW)
	Integer minimumRSA;
	
	// Key types each user must hold with a key that is not about to expire. There is no default,
	// and the reminder task copies this collection for each user, so it must not be null there.
	@ObjectField(type = FieldType.ENUM)
	@ObjectView(POLICY_VIEW)
	Collection<PublicKeyType> requiredTypes;

	// When false, no reminder task is scheduled and the task returns at once. The reminder task
	// unboxes this value, so a null value throws.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	@ObjectView(NOTIFICATION_VIEW)
	Boolean sentNotifications;

	// Comma-separated day offsets before expiry. The pattern requires at least one number and
	// allows a trailing comma, so "0,3,7," passes, and the empty segment is skipped when parsed.
	@ObjectField(type = FieldType.TEXT, defaultValue = "0,3,7,14,30")
	@Validator(type = ValidationType.REGEX, value = "^([0-9]+,?)+$", i18n = "reminderDays.validation")
	@ObjectView(NOTIFICATION_VIEW)
	String reminderDays;

	// Time of day on a 24-hour clock; for example "09:05" becomes the cron expression "0 5 9 * *
	// *". Single-digit hours and minutes such as "9:5" also pass.
	@ObjectField(type = FieldType.TEXT, defaultValue = "12:00")
	@Validator(type = ValidationType.REGEX, value = "^(2[0-3]|[01]?[0-9]):([0-5]?[0-9])$", i18n = "reminderAt.validation")
	@ObjectView(NOTIFICATION_VIEW)
	String reminderAt;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getEnforcePolicy() {
		return enforcePolicy;
	}

	public void setEnforcePolicy(Boolean enforcePolicy) {
		this.enforcePolicy = enforcePolicy;
	}
	
	public Integer getValidForDays() {
		return validForDays;
	}

	public void setValidForDays(Integer validForDays) {
		this.validForDays = validForDays;
	}

	public Collection<PublicKeyType> getRequiredTypes() {
		return requiredTypes;
	}

	public void setRequiredTypes(Collection<PublicKeyType> requiredTypes) {
		this.requiredTypes = requiredTypes;
	}

	public Boolean getSentNotifications() {
		return sentNotifications;
	}

	public void setSentNotifications(Boolean sentNotifications) {
		this.sentNotifications = sentNotifications;
	}

	public String getReminderDays() {
		return reminderDays;
	}

	public void setReminderDays(String reminderDays) {
		this.reminderDays = reminderDays;
	}

	public String getReminderAt() {
		return reminderAt;
	}

	public void setReminderAt(String reminderAt) {
		this.reminderAt = reminderAt;
	}

	public Integer getMinimumRSA() {
		return minimumRSA;
	}

	public void setMinimumRSA(Integer minimumRSA) {
		this.minimumRSA = minimumRSA;
	}

}
