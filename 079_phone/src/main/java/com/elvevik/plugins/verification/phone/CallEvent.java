/*
 * Defines an audited, global system event recording one phone call, holding a message and the
 * called number, both shown in the call view. The object definition forbids creating, updating or
 * deleting it through the generic object screens, so instances come only from code that calls one
 * of its two constructors.
 */
package com.elvevik.plugins.verification.phone;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.SystemEvent;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

@AuditedObject
@ObjectDefinition(resourceKey = CallEvent.RESOURCE_KEY, 
				type = ObjectType.OBJECT, 
				scope = ObjectScope.GLOBAL,
				bundle = "phoneConfiguration",
				creatable = false,
				updatable = false,
				deletable = false)
@ObjectViews({
	@ObjectViewDefinition(value = CallEvent.CALL,  bundle = "phoneConfiguration")
})
public class CallEvent extends SystemEvent {

	private static final long serialVersionUID = -397111634536856860L;
	
	public static final String RESOURCE_KEY = "callEvent";
	public static final String CALL = "call";

	@ObjectField(type = FieldType.TEXT_AREA, view = CALL, weight = 0)
	String message;
	
	// The number is flagged for automatic encryption and also becomes the event description in
	// both constructors.
	@ObjectField(type = FieldType.TEXT_AREA, options = FieldOptions.AUTOMATIC_ENCRYPTION, view = CALL, weight = 100)
	String phoneNumber;
	
	public CallEvent(String message, String phoneNumber) {
		super(RESOURCE_KEY, CALL);
		this.message = message;
		this.phoneNumber = phoneNumber;
		setEventDescription(phoneNumber);
	}

	// Same as the two-argument form, but passes the throwable on to the superclass so the event
	// records a failure.
	public CallEvent(String message, String phoneNumber, Throwable e) {
		super(RESOURCE_KEY, CALL, e);
		this.message = message;
		this.phoneNumber = phoneNumber;
		setEventDescription(phoneNumber);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	// Changes only the field; the event description set at construction keeps the old number.
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

}
