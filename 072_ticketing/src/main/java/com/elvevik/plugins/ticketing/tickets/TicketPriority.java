/*
 * Priority levels a ticket can carry, declared from LOW to ESCALATED.
 */
package com.elvevik.plugins.ticketing.tickets;

public enum TicketPriority {
    LOW,
    NORMAL,
    HIGH,
    URGENT,
    ESCALATED
}
