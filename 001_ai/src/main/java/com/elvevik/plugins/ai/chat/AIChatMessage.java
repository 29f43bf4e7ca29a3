/*
 * One turn of a chat, stored as an object of the chatMessage type. It pairs a role, USER or MODEL,
 * with the message text. The static factories set both fields directly, with fromUser and
 * fromModel fixing the role.
 */
package com.elvevik.plugins.ai.chat;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(resourceKey = AIChatMessage.RESOURCE_KEY, type = ObjectType.OBJECT)
public class AIChatMessage extends UUIDEntity {

	private static final long serialVersionUID = 4240542674453845016L;
	
	/**
	 * The role values are the plain strings "user" and "model", and the factories below use only
	 * these two.
	 */
	public static final String USER = "user";
	public static final String MODEL = "model";
	public static final String RESOURCE_KEY = "chatMessage";

	@ObjectField
	private String role;
	
	@ObjectField(type = FieldType.TEXT_AREA)
	private String text;

	public AIChatMessage() {
	}
	
	/**
	 * Writes the fields directly, so any role string is accepted without checking.
	 */
	public static AIChatMessage of(String role, String text) {
		AIChatMessage m = new AIChatMessage();
		m.role = role;
		m.text = text;
		return m;
	}
	
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public static AIChatMessage fromUser(String message) {	
		return AIChatMessage.of(USER, message);
	}
	
	public static AIChatMessage fromModel(String message) {	
		return AIChatMessage.of(MODEL, message);
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
