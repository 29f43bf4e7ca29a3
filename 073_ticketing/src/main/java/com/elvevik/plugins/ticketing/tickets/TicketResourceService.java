/*
 * Declares the ticket operations the plugin needs on top of the generic UUID object service. These
 * cover closing, pausing, listing, importing from an outside source, changing queue, replying, and
 * creating tickets for existing or new requestors.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ticketing.queues.QueueResource;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface TicketResourceService extends AbstractUUIDObjectService<TicketResource> {

	/**
	 * The auto-closing job calls this for each inactive ticket whose close date has passed,
	 * separately from closeTicket.
	 */
	void closeTicketAutomatically(TicketResource ticket);

	/**
	 * Supplies the tickets the auto-closing job examines.
	 */
	Collection<TicketResource> getInactiveTickets();

	void closeTicket(TicketResource ticket);

	void pauseTicket(TicketResource ticket);

	Collection<TicketResource> getTicketsByRequestor(User user);

	/**
	 * Imports one ticket with its external id, its first comment in HTML and plain text, its
	 * author, its original creation date and a closed flag.
	 */
	TicketResource importTicket(QueueResource queue, Long externalId,
			String subject, String comment, String plainText, User author,
			Date created, boolean publicComment, List<FileAttachment> attachments, boolean isClosed);

	void changeQueue(TicketResource ticket, QueueResource queue);

	/**
	 * Adds a comment to an existing ticket with its original author and date.
	 */
	void importComment(TicketResource ticket, String htmlText, String plainText,
			User author, Date created, boolean publicComment, List<FileAttachment> attachments);

	void updateTicket(TicketResource ticket, String text, String html,
			boolean publicComment, User responder, CommentSource source, String rawSource, Collection<String> cc,
			FileAttachment... attachments);

	/**
	 * Takes a name and an email for a requestor, with no existing User object. The attachments
	 * varargs may be empty.
	 */
	TicketResource createTicketNewUser(String subject, String text, String html,
			String fromName, String fromEmail, CommentSource source, String rawSource, 
			Collection<String> cc, QueueResource queue, TicketPriority priority, TicketResource related, 
			boolean sendNotifications, FileAttachment... attachments);

	/**
	 * Takes an existing User as requestor. The attachments varargs may be empty.
	 */
	TicketResource createTicket(String subject, String text, String html,
			User requestor, CommentSource source, String rawSource, Collection<String> cc, QueueResource queue, 
			TicketPriority priority, TicketResource related, FileAttachment... attachments);
	
}
