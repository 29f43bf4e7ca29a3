/*
 * Checks the ticket flow as admin. Message templates are saved first under the ids that
 * TicketResourceServiceImpl names for a new ticket in the queue, for the requester's new ticket
 * and for a closed ticket. Next, a ticket is opened in the first topic, which must be "Incoming",
 * and closed. Finally, a second ticket with empty HTML shows that the plain text of its comment is
 * kept.
 */
package com.elvevik.plugins.ticketing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.ticketing.status.ConversationStatusType;
import com.elvevik.plugins.ticketing.tickets.CommentSource;
import com.elvevik.plugins.ticketing.tickets.TicketPriority;
import com.elvevik.plugins.templates.MessageTemplate;
import com.elvevik.plugins.ticketing.tickets.TicketResourceService;
import com.elvevik.plugins.ticketing.tickets.TicketResourceServiceImpl;
import com.elvevik.plugins.ticketing.topics.TopicService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A ticket opened in the seeded "Incoming" topic holds its first comment and the topic's new
 * status; closing it gives the topic's closed status.
 */
@ProgramTest
class TicketTest {

	@Autowired
	TicketResourceService tickets;

	@Autowired
	TopicService topics;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@Autowired
	TenantAwareObjectDatabase<MessageTemplate> templates;

	@Test
	void ticketIsOpenedWithItsCommentAndClosed() {
		// Each template has a subject and an HTML body, so the messages sent when a ticket is
		// opened or closed can be built.
		for (var id : List.of(TicketResourceServiceImpl.MESSAGE_QUEUE_NEW_TICKET, TicketResourceServiceImpl.MESSAGE_REQUESTER_NEW_TICKET,
				TicketResourceServiceImpl.MESSAGE_REQUESTER_TICKET_CLOSED)) {
			var template = new MessageTemplate();
			template.setUuid(id);
			template.setSubject("Ticket ${ticketId}");
			template.setHtmlText("${ticketSubject}");
			templates.saveOrUpdate(template);
		}
		// Everything inside runs with admin's permissions.
		permissions.as(users.getUser("admin"), () -> {
			var topic = topics.allObjects().iterator().next();
			assertEquals("Incoming", topic.getName());
			var ticket = tickets.createTicket("Printer", "It jams", "<p>It jams</p>", users.getUser("admin"), CommentSource.FORM,
					"It jams", List.of(), topic, TicketPriority.NORMAL, null);
			assertEquals(ConversationStatusType.NEW, ticket.getStatus().getType());
			assertEquals(1, ticket.getComments().size());
			tickets.closeTicket(ticket);
			// The ticket is read back by UUID, so the closed status is checked on the stored
			// ticket, not on the object that was passed in.
			assertEquals(ConversationStatusType.CLOSED, tickets.getObjectByUUID(ticket.getUuid()).getStatus().getType());

			// The HTML argument is empty, so the comment has only the plain text "It stops". The
			// check below expects that text in the comment's HTML.
			var plain = tickets.createTicket("Scanner", "It stops", "", users.getUser("admin"), CommentSource.FORM,
					"It stops", List.of(), topic, TicketPriority.NORMAL, null);
			assertTrue(plain.getComments().iterator().next().getHtmlText().contains("It stops"), "a comment of plain text alone keeps it");
		});
	}
}
