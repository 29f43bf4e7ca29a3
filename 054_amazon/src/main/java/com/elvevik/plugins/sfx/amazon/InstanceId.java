/*
 * Wizard entity in the vendor bundle holding the instance ID a user enters during setup, which
 * InstanceValidationSection compares with the one read at startup.
 */
package com.elvevik.plugins.sfx.amazon;

import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.wizards.WizardUUIDEntity;

@ObjectDefinition(resourceKey = InstanceId.RESOURCE_KEY,
	bundle = "vendor"
)
public class InstanceId extends WizardUUIDEntity {

	private static final long serialVersionUID = -6282297646376158396L;
	
	public static final String RESOURCE_KEY = "instanceId";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	/**
	 * Required text field; the comparison ignores letter case, so any casing of the host's ID
	 * passes.
	 */
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	String instanceId;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
}
