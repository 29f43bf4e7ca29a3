/*
 * Builds the named tokens that fill ticket templates, drawing on a ticket, its comments and its
 * tenant. Every constructor runs the four-argument one, which registers the common ticket tokens.
 * The other constructors then add one token for the previous priority, status, queue or assignee,
 * or an opening-hours time, so a template can show what changed. getVariables returns a new set
 * naming the common tokens, leaving out comments and the change-specific ones.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ticketing.status.ConversationStatus;
import com.elvevik.plugins.ticketing.topics.Topic;
import com.elvevik.utils.StaticResolver;
import com.elvevik.utils.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TicketResolver extends StaticResolver {

    Collection<Comment> comments;

    /**
     * Same as the main constructor with its arguments reordered; isNew decides whether the subject
     * keeps its reply prefix.
     */
    public TicketResolver(TicketResource ticket, Collection<Comment> comments, boolean isNew, Tenant tenant) {

        this(ticket, isNew, comments, tenant);
    }

    /**
     * Like the status, queue and assignee variants below, it runs the main constructor with isNew
     * false, so the subject loses one reply prefix. It then adds the old value, or an empty string
     * when that value is null.
     */
    public TicketResolver(TicketResource ticket, TicketPriority oldPriority, Collection<Comment> comments, Tenant tenant) {

        this(ticket, false, comments, tenant);

        addToken("oldPriority", oldPriority != null ? oldPriority.name() : "");
    }

    public TicketResolver(TicketResource ticket, ConversationStatus oldStatus, Collection<Comment> comments, Tenant tenant) {

        this(ticket, false, comments, tenant);

        addToken("oldStatus", oldStatus != null ? oldStatus.getName() : "");
    }

    public TicketResolver(TicketResource ticket, Topic oldQueue, Collection<Comment> comments, Tenant tenant) {

        this(ticket, false, comments, tenant);

        addToken("oldQueue", oldQueue != null ? oldQueue.getName() : "");
    }

    public TicketResolver(TicketResource ticket, User previousAssignee, Collection<Comment> comments, Tenant tenant) {

        this(ticket, false, comments, tenant);

        addToken("previousAssignee", previousAssignee != null ? previousAssignee.getName() : "");
    }

    /**
     * Formats without a year, giving short day name, day, short month, 24-hour time and zone.
     */
    public TicketResolver(TicketResource ticket, Date openingHours, Collection<Comment> comments, Tenant tenant) {

        this(ticket, false, comments, tenant);

        addToken("ticketOpeningHours", Utils.formatDate(openingHours, "EEE, d MMM HH:mm z"));
    }

    public TicketResolver(
            TicketResource ticket,
            boolean isNew,
            Collection<Comment> comments,
            Tenant tenant) {

        addToken("commentTerminator", "## Do not write below this line ##");

        addToken("ticketId", ticket.getTicketId());
        // New tickets keep the subject as given. Updates pass it through checkSubject, so "Re:
        // Printer down" becomes "Printer down". When isNew is false the name must not be null,
        // because checkSubject calls toLowerCase on it.
        addToken("ticketSubject", isNew ? ticket.getName() : checkSubject(ticket.getName()));
        // Assignee and requestor tokens fall back to "--" when unset, while priority, status and
        // queue fall back to an empty string. Each Desc token carries the same name as its plain
        // counterpart.
        addToken("ticketAssignee", ticket.getAssignee() != null ? ticket.getAssignee().getName() : "--");
        addToken("ticketAssigneeDesc", ticket.getAssignee() != null ? ticket.getAssignee().getName() : "--");
        addToken("ticketRequestor", ticket.getRequestor() != null ? ticket.getRequestor().getName() : "--");
        addToken("ticketRequestorDesc", ticket.getRequestor() != null ? ticket.getRequestor().getName() : "--");
        addToken("ticketRequestorEmail", ticket.getRequestor() != null ? ticket.getRequestor().getEmail() : "--");
        addToken("ticketPriority", ticket.getPriority() != null ? ticket.getPriority().name() : "");
        addToken("ticketStatus", ticket.getStatus() != null ? ticket.getStatus().getName() : "");
        addToken("ticketCC", Utils.getCommaSeparatedNames(ticket.getCc()));
        addToken("ticketCreated", Utils.formatDate(ticket.getCreated(), "EEE, d MMM yyyy HH:mm z"));
        addToken("ticketModified", Utils.formatDate(ticket.getLastModified(), "EEE, d MMM yyyy HH:mm z"));
        addToken("ticketQueue", ticket.getQueue() != null ? ticket.getQueue().getName() : "");
        // Joins the https scheme, the tenant's domain, the fixed update path and the ticket UUID,
        // so tenant must be non-null.
        addToken("ticketUrl", String.format("https://%s/app/ui/update/tickets/%s", tenant.getDomain(), ticket.getUuid()));
        // The whole ticket and the comments collection go in as objects rather than formatted
        // text.
        addToken("ticket", ticket);

        addToken("comments", comments);
        // Both a missing queue and a null signature give an empty string, the latter through
        // defaultString.
        addToken("queueHtmlSignature", StringUtils.defaultString(ticket.getQueue() != null ? ticket.getQueue().getSignatureTemplateHtml() : ""));
    }

    /**
     * Removes one leading "Re:" or "Fwd:" prefix, matched case-insensitively, from the trimmed
     * subject and trims the rest. For example, "RE: Printer down" becomes "Printer down", and
     * "Re: Fwd: x" keeps "Fwd:".
     */
    private String checkSubject(String subject) {
        // The lowercase copy is used only for matching; the prefix is cut from the trimmed
        // original, so the rest keeps its case.
        String s = subject.toLowerCase().trim();
        subject = subject.trim();
        if (s.startsWith("re:")) {
            return subject.substring(3).trim();
        } else if (s.startsWith("fwd:")) {
            return subject.substring(4).trim();
        } else {
            return subject;
        }
    }

    /**
     * Each call builds a new mutable set, so callers may change it without affecting others.
     */
    public static Set<String> getVariables() {
        return new HashSet<String>(Arrays.asList(
                "commentTerminator",
                "ticketId",
                "ticketSubject",
                "ticketAssignee",
                "ticketAssigneeDesc",
                "ticketRequestor",
                "ticketRequestorDesc",
                "ticketPriority",
                "ticketStatus",
                "ticketRequestorEmail",
                "ticketCC",
                "queueHtmlSignature",
                "ticketCreated",
                "ticketModified",
                "ticketQueue",
                "ticketUrl",
                "ticket")
        );
    }
}
