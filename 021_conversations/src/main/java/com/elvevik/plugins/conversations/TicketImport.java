package com.elvevik.plugins.conversations;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * A ticket migrated from the older ticketing, created to become a conversation: its number,
 * subject, dates, priority, the migration ids of its queue, status and type, and its requestor.
 */
@ObjectDefinition(resourceKey = TicketImport.RESOURCE_KEY)
public class TicketImport extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "ticketImport";

	@ObjectField(type = FieldType.INTEGER)
	Integer resourceId;

	@ObjectField(type = FieldType.TEXT)
	String subject;

	@ObjectField(type = FieldType.INTEGER)
	Integer priority;

	@ObjectField(type = FieldType.INTEGER)
	Integer queueId;

	@ObjectField(type = FieldType.INTEGER)
	Integer statusId;

	@ObjectField(type = FieldType.INTEGER)
	Integer typeId;

	@ObjectField(type = FieldType.TEXT)
	String requestorEmail;

	@ObjectField(type = FieldType.TEXT)
	String requestorName;

	public Integer getResourceId() {
		return resourceId;
	}

	public String getSubject() {
		return subject;
	}

	public Integer getPriority() {
		return priority;
	}

	public Integer getQueueId() {
		return queueId;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public String getRequestorEmail() {
		return requestorEmail;
	}

	public String getRequestorName() {
		return requestorName;
	}
}
