/*
 * Records Windows logins as audited authentication events under the "windowsLogin" resource key,
 * and they cannot be created, updated or deleted through the object definition. The first
 * constructor marks a success. The second passes the cause to the superclass and marks a failure.
 * Both store the username, display name and client address, and use the username as the event
 * description.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.EventState;
import com.elvevik.api.events.UserGeneratedEvent;
import com.elvevik.api.template.ObjectDefinition;

@AuditedObject
@ObjectDefinition(resourceKey = WindowsLoginEvent.RESOURCE_KEY, 
				  scope = ObjectScope.GLOBAL, 
				  type = ObjectType.OBJECT,
				  bundle = "authenticationPolicy",
				  creatable = false,
				  updatable = false,
				  deletable = false)
public class WindowsLoginEvent extends UserGeneratedEvent {

	private static final long serialVersionUID = 8476703926860829858L;
	
	/**
	 * Shared by the ObjectDefinition annotation and both constructors, so the event type and its
	 * definition always use the same key.
	 */
	public static final String RESOURCE_KEY = "windowsLogin";

	public WindowsLoginEvent(String username, String name, String remoteAddress) {
		super(RESOURCE_KEY, "authentication");
		setUsername(username);
		setName(name);
		setIpAddress(remoteAddress);
		setEventDescription(username);
		setState(EventState.SUCCESS);
	}
	
	public WindowsLoginEvent(String username, String name, String remoteAddress, Throwable e) {
		super(RESOURCE_KEY, "authentication", e);
		setUsername(username);
		setName(name);
		setIpAddress(remoteAddress);
		setEventDescription(username);
		setState(EventState.FAILURE);
	}
	
}
