/*
 * Declares the queue operations other code relies on: queues visible to a user, business-hours
 * checks and minute counts, the next opening time, lookups by email address and name, a queue's
 * status of a given type, the default queue, and the topic returned by getUnclassifiedType.
 */
package com.elvevik.plugins.conversations.queues;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.plugins.conversations.status.StatusType;
import com.elvevik.plugins.conversations.topics.Topic;

import java.util.Calendar;
import java.util.Date;

public interface QueueService extends AbstractUUIDObjectService<Queue> {
	
	Iterable<Queue> getVisibleQueues(User principal);

	boolean isDuringBusinessHours(Queue resource);

	long calculateBusinessTimeInMins(Queue resource, Calendar start, Calendar end);

	Date getNextOpeningHours(Queue queue);

	Topic getUnclassifiedType();

	Queue getQueueByEmailAddress(String emailAddress);

	Status getQueueStatus(Queue queue, StatusType type);

	Queue getDefaultQueue(User currentUser);

	Queue getQueueByName(String string);

}
