/*
 * Enumerates three visibility values: customer, private message and public forum.
 */
package com.elvevik.plugins.conversations.queues;

public enum QueueVisibility {

	CUSTOMER,
	PRIVATE_MESSAGE,
	PUBLIC_FORUM

}
