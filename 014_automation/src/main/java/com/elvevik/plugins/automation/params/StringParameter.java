/*
 * Declares an automation parameter type, registered under the "stringParameter" resource key,
 * whose only extra state is a regex string. The string is stored as given: nothing here compiles,
 * checks or applies it.
 */
package com.elvevik.plugins.automation.params;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.automation.AutomationParameter;

@ObjectDefinition(type = ObjectType.OBJECT,
		resourceKey = StringParameter.RESOURCE_KEY)
public class StringParameter extends AutomationParameter {

	private static final long serialVersionUID = 509748789084468523L;

	public static final String RESOURCE_KEY = "stringParameter";
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	/**
	 * Edited as a multi-line text area, so the value can hold line breaks; it stays null until
	 * set.
	 */
	@ObjectField(type = FieldType.TEXT_AREA)
	String regex;
	
	public String getRegex() {
		return regex;
	}
	
	public void setRegex(String regex) {
		this.regex = regex;
	}

}
