/*
 * Declares topic operations beyond basic storage: listing the topics assigned to a user,
 * business-hours checks and minute counts based on a topic's hours, and lookups of a topic's
 * system type, its status of a given type, or the topic that owns an inbound email address.
 */
package com.elvevik.plugins.ticketing.topics;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ticketing.status.ConversationStatus;
import com.elvevik.plugins.ticketing.status.ConversationStatusType;
import com.elvevik.plugins.ticketing.types.ConversationType;

import java.util.Calendar;
import java.util.Date;

public interface TopicService extends AbstractUUIDObjectService<Topic> {

	Iterable<Topic> getVisibleQueues(User principal);

	boolean isDuringBusinessHours(Topic resource);

	long calculateBusinessTimeInMins(Topic queue, Calendar startDate, Calendar endDate);

	Date getNextOpeningHours(Topic queue);

	ConversationType getUnclassifiedType(Topic queue);

	Topic getQueueByEmailAddress(String emailAddress);

	ConversationStatus getQueueStatus(Topic queue, ConversationStatusType type);

}
