/*
 * Defines the ticket-type entity, named and UUID-keyed, which reports the same resource key
 * through its annotation and through getResourceKey.
 */
package com.elvevik.plugins.ticketing.types;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = "ticketTypes")
public class TicketTypeResource extends NamedUUIDEntity {

	private static final long serialVersionUID = -5188707519542458462L;
	
	/**
	 * Keep this equal to the annotation's resourceKey literal.
	 */
	public static final String RESOURCE_KEY = "ticketTypes";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
