/*
 * Declares the conversation type entity, a NamedUUIDEntity subclass whose resource key is
 * "conversationTypes" in both its annotation and getResourceKey.
 */
package com.elvevik.plugins.ticketing.types;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = "conversationTypes")
public class ConversationType extends NamedUUIDEntity {

	private static final long serialVersionUID = -5188707519542458462L;
	
	/**
	 * Holds the same string as the annotation's resourceKey, and getResourceKey returns it.
	 */
	public static final String RESOURCE_KEY = "conversationTypes";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
