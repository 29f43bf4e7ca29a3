/*
 * Builds the token values used to fill ticket templates from one ticket, its comments and the
 * tenant. Every constructor runs the main one, which adds the shared ticket tokens. Most
 * constructors then add one token holding the previous value of whatever changed, such as
 * priority, status, queue or assignee. A missing assignee or requestor yields "--", and a missing
 * priority, status or queue yields an empty string.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ticketing.queues.QueueResource;
import com.elvevik.plugins.ticketing.status.TicketStatusResource;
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
	 * Only reorders its arguments for the main constructor.
	 */
	public TicketResolver(TicketResource ticket, Collection<Comment> comments, boolean isNew, Tenant tenant) {
		this(ticket, isNew,comments,tenant);
	}
	
	/**
	 * The overloads differ only in the type of the second argument, so a caller passing a literal
	 * null there must cast it to pick one.
	 */
	public TicketResolver(TicketResource ticket, TicketPriority oldPriority, Collection<Comment> comments, Tenant tenant) {
		
		this(ticket, false,comments,tenant);
		
		addToken("oldPriority", oldPriority!=null ? oldPriority.name() : "");

	}
	
	public TicketResolver(TicketResource ticket, TicketStatusResource oldStatus, Collection<Comment> comments, Tenant tenant) {
		
		this(ticket, false,comments,tenant);
		
		addToken("oldStatus", oldStatus!=null ? oldStatus.getName() : "");

	}
	
	public TicketResolver(TicketResource ticket, QueueResource oldQueue, Collection<Comment> comments, Tenant tenant) {
		
		this(ticket, false,comments,tenant);
		
		addToken("oldQueue", oldQueue!=null ? oldQueue.getName() : "");

	}
	
	public TicketResolver(TicketResource ticket, User previousAssignee, Collection<Comment> comments, Tenant tenant) {
		
		this(ticket, false,comments,tenant);
		
		addToken("previousAssignee", previousAssignee!=null ? previousAssignee.getName() : "");

	}
	
	/**
	 * Formats this date without a year, unlike the created and modified tokens.
	 */
	public TicketResolver(TicketResource ticket, Date openingHours, Collection<Comment> comments, Tenant tenant) {
		
		this(ticket, false,comments,tenant);
		
		addToken("ticketOpeningHours", Utils.formatDate(openingHours, "EEE, d MMM HH:mm z"));

	}
	
	/**
	 * Requires a non-null ticket and tenant, since their getters are called directly.
	 */
	public TicketResolver(TicketResource ticket, boolean isNew, Collection<Comment> comments, Tenant tenant) {
		
		addToken("commentTerminator", "## Do not write below this line ##");
		addToken("ticketId", ticket.getTicketId());
		// Existing tickets lose one reply or forward prefix so replies keep the plain subject,
		// while new tickets keep the name exactly.
		addToken("ticketSubject", isNew ? ticket.getName() : checkSubject(ticket.getName()));
		addToken("ticketAssignee", ticket.getAssignee() != null ? ticket.getAssignee().getName() : "--");
		// The Desc tokens carry the same values as their plain counterparts.
		addToken("ticketAssigneeDesc", ticket.getAssignee() != null ? ticket.getAssignee().getName() : "--");
		addToken("ticketRequestor", ticket.getRequestor() != null ? ticket.getRequestor().getName() : "--");
		addToken("ticketRequestorDesc", ticket.getRequestor() != null ? ticket.getRequestor().getName() : "--");
		addToken("ticketRequestorEmail", ticket.getRequestor() != null ? ticket.getRequestor().getEmail() : "--");
		addToken("ticketPriority", ticket.getPriority() != null ? ticket.getPriority().name() : "");
		addToken("ticketStatus", ticket.getStatus() != null ? ticket.getStatus().getName() : "");
		addToken("ticketCC", Utils.getCommaSeparatedNames(ticket.getCc()));
		addToken("ticketCreated", Utils.formatDate(ticket.getCreated(), "EEE, d MMM yyyy HH:mm z"));
		addToken("ticketModified", Utils.formatDate(ticket.getLastModified(), "EEE, d MMM yyyy HH:mm z"));
		addToken("ticketQueue", ticket.getQueue()!=null ? ticket.getQueue().getName() : "");
		// Links to the ticket's update page on the tenant's own domain, keyed by the ticket UUID
		// rather than its numeric ticket id.
		addToken("ticketUrl", String.format("https://%s/app/ui/update/tickets/%s", tenant.getDomain(), ticket.getUuid()));
		addToken("ticket", ticket);
		addToken("comments", comments);
		// Falls back to an empty string when the queue's HTML signature is null.
		addToken("queueHtmlSignature", StringUtils.defaultString(ticket.getQueue()!=null ? ticket.getQueue().getSignatureTemplateHtml() : ""));
		
	}
	/**
	 * Strips one leading "re:" or "fwd:" prefix, matched case-insensitively after trimming, and
	 * trims the rest, so "RE: Printer" becomes "Printer" and "Re: Re: x" becomes "Re: x". A null
	 * name throws.
	 */
	private String checkSubject(String name) {
		String check = name.toLowerCase().trim();
		name = name.trim();
		if(check.startsWith("re:")) {
			return name.substring(3).trim();
		}
		if(check.startsWith("fwd:")) {
			return name.substring(4).trim();
		}
		return name;
	}
	/**
	 * Token names offered to template editors. Tokens such as comments and the old* tokens are
	 * added but not listed here.
	 */
	public static Set<String> getVariables() {
		// Returns a fresh mutable set on each call, so callers may change it freely.
		return new HashSet<>(Arrays.asList(new String[] { 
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
				"ticket"
		}));
	}
}
