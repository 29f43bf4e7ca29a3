/*
 * Holds three key-policy setup choices as boxed fields, each with a type and default declared in
 * its annotation, plus plain accessors and a fixed resource key.
 */
package com.elvevik.plugins.sshteam.common.wizards;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(
	resourceKey = KeyPolicySetupOptions.RESOURCE_KEY,
	type = ObjectType.OBJECT
)
public class KeyPolicySetupOptions extends AbstractUUIDEntity {

	private static final long serialVersionUID = -6900986500041057454L;
	
	/**
	 * Used both by the class annotation and by getResourceKey, so the two always agree.
	 */
	public static final String RESOURCE_KEY = "keyPolicySetupOptions";
	
	@ObjectField(
		type = FieldType.BOOL,
		defaultValue = "false"
	)
	Boolean enforcePolicy;
	
	/**
	 * The annotation declares a default of 90, and the validator is given the range 1-365.
	 */
	@ObjectField(
		type = FieldType.INTEGER,
		defaultValue = "90"
	)
	@Validator(
			type = ValidationType.RANGE,
			value = "1-365"
	)
	Integer validForDays;
	
	@ObjectField(
			type = FieldType.BOOL,
			defaultValue = "false"
	)
	Boolean sendNotifications;
	

	/**
	 * These getters return null until a setter runs, because nothing in this class assigns the
	 * annotation defaults.
	 */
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

	public Boolean getSendNotifications() {
		return sendNotifications;
	}

	public void setSendNotifications(Boolean sendNotifications) {
		this.sendNotifications = sendNotifications;
	}

	/**
	 * Returns the constant, so every instance reports the same key.
	 */
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
