/*
 * Records a password reset as an audited, global event in the authenticationPolicy bundle that
 * cannot be created, updated or deleted. One constructor builds a SUCCESS event carrying hashes of
 * part of the old and new password. The other builds a FAILURE event from the thrown error and
 * leaves both hashes unset. Both constructors fill in the username, display name and client
 * address, and use the username as the description.
 */
package com.elvevik.plugins.authentication.policies.events;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.EventState;
import com.elvevik.api.events.UserGeneratedEvent;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@AuditedObject
@ObjectDefinition(
		bundle = "authenticationPolicy",
		creatable = false,
		updatable = false,
		deletable = false,
		type = ObjectType.OBJECT,
		scope = ObjectScope.GLOBAL,
		resourceKey = PasswordResetEvent.RESOURCE_KEY
)
public class PasswordResetEvent extends UserGeneratedEvent {

	private static final long serialVersionUID = 8476703926860829858L;
	
	public static final String RESOURCE_KEY = "passwordReset";

	/**
	 * Both hash fields are hidden text fields, so they are stored with the event but not
	 * displayed.
	 */
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String previousPasswordPartHash;
	
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String currentPasswordPartHash;

	public PasswordResetEvent(String username, String name, String remoteAddress, String previousPasswordPartHash, String currentPasswordPartHash) {
		// The resource key links this instance to the object definition declared above.
		super(RESOURCE_KEY, "passwords");

		setUsername(username);
		setName(name);
		setIpAddress(remoteAddress);
		setEventDescription(username);
		setState(EventState.SUCCESS);
		
		setCurrentPasswordPartHash(currentPasswordPartHash);
		// ResetPassword passes an empty string for either hash when the user is not a
		// PasswordEnabledUser, so an empty value is possible here.
		setPreviousPasswordPartHash(previousPasswordPartHash);
	}
	
	public PasswordResetEvent(String username, String name, String remoteAddress, Throwable e) {
		// The throwable goes to the parent constructor, and both hash fields stay null for failure
		// events.
		super(RESOURCE_KEY, "passwords", e);

		setUsername(username);
		setName(name);
		setIpAddress(remoteAddress);
		setEventDescription(username);
		setState(EventState.FAILURE);
	}

	public String getPreviousPasswordPartHash() {
		return previousPasswordPartHash;
	}

	public void setPreviousPasswordPartHash(String previousPasswordPartHash) {
		this.previousPasswordPartHash = previousPasswordPartHash;
	}

	public String getCurrentPasswordPartHash() {
		return currentPasswordPartHash;
	}

	public void setCurrentPasswordPartHash(String currentPasswordPartHash) {
		this.currentPasswordPartHash = currentPasswordPartHash;
	}

}
