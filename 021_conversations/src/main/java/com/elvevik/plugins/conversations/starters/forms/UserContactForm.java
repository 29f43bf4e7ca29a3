/*
 * Starter form template variant with no fields beyond StarterFormTemplate, registered as a plain
 * object under the userForm resource key.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = UserContactForm.RESOURCE_KEY,
		  type = ObjectType.OBJECT)
public class UserContactForm extends StarterFormTemplate {

	private static final long serialVersionUID = -1364432053041136947L;


	public static final String RESOURCE_KEY = "userForm";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
