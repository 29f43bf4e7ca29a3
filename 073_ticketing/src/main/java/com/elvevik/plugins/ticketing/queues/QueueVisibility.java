/*
 * Lists the three visibility modes a queue can take; QueueResource defaults to CUSTOMER.
 */
package com.elvevik.plugins.ticketing.queues;

public enum QueueVisibility {

	CUSTOMER,
	PRIVATE_MESSAGE,
	PUBLIC_FORUM
	
}
