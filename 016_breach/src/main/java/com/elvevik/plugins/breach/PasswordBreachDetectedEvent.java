/*
 * Audited, read-only global record of a detected breach. The service publishes it on a match, and
 * its resource key doubles as the usage-count key.
 */
package com.elvevik.plugins.breach;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.user.PasswordEvent;
import com.elvevik.api.user.User;

@AuditedObject
@ObjectDefinition(resourceKey=PasswordBreachDetectedEvent.RESOURCE_KEY,
	scope = ObjectScope.GLOBAL,
	type = ObjectType.OBJECT, 
	bundle = "passwordBreachConfig", 
	creatable = false, 
	updatable = false,
	deletable = false)
public class PasswordBreachDetectedEvent extends PasswordEvent {

	private static final long serialVersionUID = 2831505982766816398L;

	public static final String RESOURCE_KEY = "passwordBreachDetected";
	
	@ObjectField(type=FieldType.TEXT)
	String username;

	@ObjectField(type=FieldType.TEXT)
	String name;
	
	/**
	 * Copies the username and display name when the event is created, so later changes to the user
	 * don't alter it.
	 */
	public PasswordBreachDetectedEvent(User user) {
		super(RESOURCE_KEY);
		this.username = user.getUsername();
		this.name = user.getName();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
