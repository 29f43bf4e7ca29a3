package com.elvevik.plugins.automation;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;

/**
 * A value asked for when an automation is run: its label (name), the variable tasks read it as
 * (${param:0:variable}), its default and help text, and whether it must be given.
 */
public abstract class AutomationParameter extends NamedUUIDEntity {

	private static final long serialVersionUID = -2017374213071543215L;

	@ObjectField(type = FieldType.TEXT)
	String variable;

	@ObjectField(type = FieldType.TEXT)
	String defaultValue;

	@ObjectField(type = FieldType.TEXT_AREA)
	String helpText;

	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	boolean required;

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
