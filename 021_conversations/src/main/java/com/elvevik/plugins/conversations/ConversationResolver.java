/*
 * Builds the token set for conversation templates. The main constructor adds one token for each
 * name returned by getVariables, with "--" for absent values. Each other constructor delegates
 * with isNew false and then adds one token about the previous value of a changed field, using an
 * empty string when that value is null. The resolver keeps only the tokens added at construction.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.utils.StaticResolver;
import com.elvevik.utils.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ConversationResolver extends StaticResolver {

	/**
	 * Reorders the arguments to reach the main constructor; isNew is passed through unchanged.
	 */
	public ConversationResolver(Conversation conversation, Collection<Comment> comments, boolean isNew, Tenant tenant) {
		this(conversation, isNew, comments, tenant);
	}
	
	/**
	 * Like the other change constructors, this one passes isNew as false, so ticketSubject has its
	 * reply or forward prefix stripped.
	 */
	public ConversationResolver(Conversation conversation, ConversationPriority oldPriority, Collection<Comment> comments, Tenant tenant) {
		this(conversation, false, comments, tenant);
		addToken("oldPriority", oldPriority != null ? oldPriority.name() : "");
	}
	
	public ConversationResolver(Conversation conversation, Status oldStatus, Collection<Comment> comments, Tenant tenant) {
		this(conversation, false, comments, tenant);
		addToken("oldStatus", oldStatus != null ? oldStatus.getName() : "");
	}
	
	public ConversationResolver(Conversation conversation, Queue oldQueue, Collection<Comment> comments, Tenant tenant) {
		this(conversation, false, comments, tenant);
		addToken("oldQueue", oldQueue != null ? oldQueue.getName() : "");
	}
	
	public ConversationResolver(Conversation conversation, User previousAssignee, Collection<Comment> comments, Tenant tenant) {
		this(conversation, false, comments, tenant);
		addToken("previousAssignee", previousAssignee != null ? previousAssignee.getName() : "");
	}
	
	/**
	 * Adds ticketOpeningHours with the time format used by the other dates but without the year.
	 */
	public ConversationResolver(Conversation conversation, Date openingHours, Collection<Comment> comments, Tenant tenant) {
		this(conversation, false, comments, tenant);
		addToken("ticketOpeningHours", Utils.formatDate(openingHours, "EEE, d MMM HH:mm z"));
	}
	
	public ConversationResolver(Conversation conversation, boolean isNew, Collection<Comment> comments, Tenant tenant) {
		// The main constructor needs a non-null conversation and tenant, since both are
		// dereferenced without checks.
		addToken("commentTerminator", "## Do not write below this line ##");
		addToken("ticketId", conversation.getTicketId());
		// New conversations keep the subject as typed, while existing ones go through
		// checkSubject.
		addToken("ticketSubject", isNew ? conversation.getSubject() : checkSubject(conversation.getSubject()));
		addToken("ticketAssignee", conversation.getAssignee()!=null ? conversation.getAssignee().getName() : "--");
		addToken("ticketAssigneeDesc", conversation.getAssignee()!=null ? conversation.getAssignee().getName() : "--");
		addToken("ticketRequestor", conversation.getRequestor()!=null ? conversation.getRequestor().getName() : "--");
		addToken("ticketRequestorDesc", conversation.getRequestor()!=null ? conversation.getRequestor().getName() : "--");
		addToken("ticketRequestorEmail", conversation.getRequestor() != null ? conversation.getRequestor().getEmail() : "--");
		addToken("ticketPriority", conversation.getPriority()!=null ? conversation.getPriority().name() : "--");
		addToken("ticketStatus", conversation.getStatus()!=null ? conversation.getStatus().getName() : "--");
		addToken("ticketCC", Utils.getCommaSeparatedNames(conversation.getCc()));
		addToken("ticketCreated", Utils.formatDate(conversation.getCreated(), "EEE, d MMM yyyy HH:mm z"));
		addToken("ticketModified", Utils.formatDate(conversation.getLastModified(), "EEE, d MMM yyyy HH:mm z"));
		addToken("ticketQueue", conversation.getQueue()!=null ? conversation.getQueue().getName() : "--");
		addToken("ticketTopic", conversation.getTopic()!=null ? conversation.getTopic().getName() : "--");
		// The link is built from the tenant's domain and the conversation UUID, always with https.
		addToken("ticketUrl", String.format("https://%s/app/ui/conversation-update/%s", tenant.getDomain(), conversation.getUuid()));
		// Exposes the whole conversation and the comment collection as objects, not strings.
		addToken("ticket", conversation);
		addToken("conversationCustomer", Objects.nonNull(conversation.getCustomer()) ? conversation.getCustomer().getName() : "--");
		addToken("comments", comments);
		addToken("queueHtmlSignature", StringUtils.defaultString( conversation.getQueue() != null ? conversation.getQueue().getSignatureTemplateHtml() : "" ));
	}
	
	/**
	 * Removes at most one leading "re:" or "fwd:", ignoring case and surrounding spaces. Example:
	 * "Re: Printer down" has the three-character prefix cut to " Printer down", which is trimmed
	 * to "Printer down". "Re: Fwd: x" becomes "Fwd: x". A null subject throws.
	 */
	private String checkSubject(String name) {
		var check = name.toLowerCase().trim();
		name = name.trim();
		if(check.startsWith("re:")) {
			return name.substring(3).trim();
		}
		else if(check.startsWith("fwd:")) {
			return name.substring(4).trim();
		}
		return name;
	}

	/**
	 * Returns a new mutable set each call. It holds only the 20 names set by the main constructor,
	 * not oldPriority, oldStatus, oldQueue, previousAssignee or ticketOpeningHours.
	 */
	public static Set<String> getVariables() {
		return new HashSet<String>(Arrays.asList("commentTerminator", "ticketId","ticketSubject","ticketAssignee","ticketAssigneeDesc", "ticketRequestor", "ticketRequestorDesc", "ticketRequestorEmail", "ticketPriority", "ticketStatus", "ticketCC", "ticketCreated", "ticketModified", "ticketQueue", "ticketTopic", "ticketUrl", "ticket", "conversationCustomer", "comments", "queueHtmlSignature"));
	}

}
