/*
 * Ticket operations on top of the generic UUID object service. It creates tickets from a subject
 * and text, adds replies, moves tickets between queues, closes or pauses them, lists them by
 * requestor, and imports tickets and comments with caller-given dates. ConversationAutoClosingJob
 * uses two of these together: it calls getInactiveTickets, then calls closeTicketAutomatically for
 * each ticket whose period has run out.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ticketing.topics.Topic;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface TicketResourceService extends AbstractUUIDObjectService<TicketResource> {

    /**
     * Within the shown code, the auto-closing job calls this only after its own close-date check,
     * so no date test is implied by the call itself.
     */
    void closeTicketAutomatically(TicketResource ticket);

    Collection<TicketResource> getInactiveTickets();

    void closeTicket(TicketResource conversation);

    void pauseTicket(TicketResource conversation);

    Collection<TicketResource> getTicketsByRequestor(User requestor);

    /**
     * Unlike createTicket, it takes the creation date, a numeric id and the closed state from the
     * caller, together with both HTML and plain-text bodies.
     */
    TicketResource importTicket(Topic queue,
                                Long uniqueId,
                                String subject,
                                String comment,
                                String plainText,
                                User requestor,
                                Date created,
                                boolean publicComment,
                                List<FileAttachment> attachments,
                                boolean isClosed);

    void changeQueue(TicketResource ticket, Topic queue);

    /**
     * Adds a comment to an existing ticket with a caller-given date; uploads are passed as a list
     * here, not varargs.
     */
    void importComment(TicketResource ticket, String htmlText, String plainText, User responder, Date date, boolean publicComment, List<FileAttachment> uploads);

    /**
     * Adds content to an existing ticket from text, HTML, a responder, a source and the raw
     * source. uploads are varargs, so callers may pass none.
     */
    void updateTicket(TicketResource ticket,
                      String text,
                      String html,
                      boolean publicComment,
                      User responder,
                      CommentSource source,
                      String rawSource,
                      Collection<String> emailRecipients,
                      FileAttachment... uploads);

    /**
     * For a requestor known only by full name and email. Unlike createTicket, it also takes the
     * send-notifications flag.
     */
    TicketResource createTicketNewUser(String subject,
                                       String text,
                                       String html,
                                       String fullName,
                                       String email,
                                       CommentSource source,
                                       String rawSource,
                                       Collection<String> emailRecipients,
                                       Topic queue,
                                       TicketPriority priority,
                                       TicketResource parent,
                                       boolean sendNotifications,
                                       FileAttachment... uploads);

    /**
     * Takes an existing User as requestor. The other parameters follow createTicketNewUser's
     * order, minus the notifications flag.
     */
    TicketResource createTicket(String subject,
                                String text,
                                String html, User requestor,
                                CommentSource source,
                                String rawSource,
                                Collection<String> emailRecipients,
                                Topic queue,
                                TicketPriority priority,
                                TicketResource parent,
                                FileAttachment... uploads);
}
