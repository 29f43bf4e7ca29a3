package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ticketing.queues.QueueResource;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface TicketResourceService extends AbstractUUIDObjectService<TicketResource> {

	/**
	 * Called by the auto-closing job once a ticket's close date has passed.
	 */
	void closeTicketAutomatically(TicketResource ticket);

	/**
	 * Candidates the auto-closing job scans on each run.
	 */
	Collection<TicketResource> getInactiveTickets();

	void closeTicket(TicketResource ticket);

	void pauseTicket(TicketResource ticket);

	Collection<TicketResource> getTicketsByRequestor(User user);

	/**
	 * The creation date and closed state are passed in rather than derived at call time.
	 */
	TicketResource importTicket(QueueResource queue, Long externalId,
			String subject, String notes, String ipAddress, User author,
			Date created, boolean closed, List<FileAttachment> attachments, boolean isInternal);

	void changeQueue(TicketResource ticket, QueueResource queue);

	void importComment(TicketResource ticket, String string, String note,
			User author, Date created, boolean closed, List<FileAttachment> attachments);

	void updateTicket(TicketResource ticket, String subject, String notes,
			boolean active, User creator, CommentSource source, String fromAddress, Collection<String> cc,
			FileAttachment... attachments);

	/**
	 * Takes name parts and an email for a requestor, with no existing User object. The attachments
	 * varargs may be empty.
	 */
	TicketResource createTicketNewUser(String email, String firstName, String lastName,
			String middleName, String surname, CommentSource source, String notes, 
			Collection<String> cc, QueueResource queue, TicketPriority priority, TicketResource related, 
			boolean isPublic, FileAttachment... attachments);

	/**
	 * Takes an existing User as creator. The attachments varargs may be empty.
	 */
	TicketResource createTicket(String email, String firstName, String lastName,
			User creator, CommentSource source, String notes, Collection<String> cc, QueueResource queue, 
			TicketPriority priority, TicketResource related, FileAttachment... attachments);
	
}
