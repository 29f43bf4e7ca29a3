/*
 * Lists the five categories a ticket status can belong to.
 */
package com.elvevik.plugins.ticketing.status;

public enum TicketStatusType {
	
	NEW,
	
	OPEN,
	
	INACTIVE,
	
	CLOSED,
	
	HOLD
	
}
