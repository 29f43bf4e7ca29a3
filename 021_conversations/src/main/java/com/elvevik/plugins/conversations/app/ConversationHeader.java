/*
 * Copies a Conversation's uuid, ticket id, subject, status and last change into final fields when
 * it is built, so later changes to the conversation do not show in the header. The status is kept
 * only as its name.
 */
package com.elvevik.plugins.conversations.app;

import com.elvevik.plugins.conversations.Conversation;

import java.util.Date;
import java.util.Objects;

/**
 * A conversation as the mobile app lists it: its id, number, subject, status and last change.
 */
public class ConversationHeader {

	private final String uuid;
	private final Integer ticketId;
	private final String subject;
	private final String status;
	private final Date lastModified;

	public ConversationHeader(Conversation conversation) {
		this.uuid = conversation.getUuid();
		this.ticketId = conversation.getTicketId();
		this.subject = conversation.getSubject();
		// A conversation without a status gives a null status here instead of throwing.
		this.status = Objects.isNull(conversation.getStatus()) ? null : conversation.getStatus().getName();
		this.lastModified = conversation.getLastModified();
	}

	public String getUuid() {
		return uuid;
	}

	public Integer getTicketId() {
		return ticketId;
	}

	public String getSubject() {
		return subject;
	}

	public String getStatus() {
		return status;
	}

	public Date getLastModified() {
		return lastModified;
	}
}
