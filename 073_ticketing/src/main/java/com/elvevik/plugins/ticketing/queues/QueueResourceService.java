/*
 * Declares queue operations beyond basic UUID object storage: listing queues visible to a user,
 * business-hours checks and minute counting, and lookups of a queue's fallback type, a queue by
 * email address and a queue's status of a given type.
 */
package com.elvevik.plugins.ticketing.queues;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ticketing.status.TicketStatusResource;
import com.elvevik.plugins.ticketing.status.TicketStatusType;
import com.elvevik.plugins.ticketing.types.TicketTypeResource;

import java.util.Calendar;
import java.util.Date;

public interface QueueResourceService extends AbstractUUIDObjectService<QueueResource> {

	Iterable<QueueResource> getVisibleQueues(User currentUser);

	boolean isDuringBusinessHours(QueueResource queue);
	
	long calculateBusinessTimeInMins(QueueResource queue, Calendar startDate, Calendar endDate);

	Date getNextOpeningHours(QueueResource queue);

	TicketTypeResource getUnclassifiedType(QueueResource queue);

	QueueResource getQueueByEmailAddress(String emailAddress);

	TicketStatusResource getQueueStatus(QueueResource queue, TicketStatusType type);

}
