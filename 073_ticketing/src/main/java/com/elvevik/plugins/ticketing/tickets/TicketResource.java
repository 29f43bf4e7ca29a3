/*
 * Defines the stored ticket: a named, UUID-keyed object with a numeric ticket id, users in several
 * roles, email watchers, a queue, status, type, embedded comments, an optional related ticket and
 * auto-close settings. It is shown in a table with default columns and registered with a page menu
 * entry. Collections start empty, and some getters substitute defaults for unset values, so the
 * auto-closing job can read the auto-close settings directly.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ticketing.queues.QueueResource;
import com.elvevik.plugins.ticketing.status.TicketStatusResource;
import com.elvevik.plugins.ticketing.types.TicketTypeResource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@ObjectDefinition(
	resourceKey = TicketResource.RESOURCE_KEY
)
@TableView(
	defaultColumns = { "name", "priority", "requestor", "assignee", "queue", "type", "status" }
)
@PageMenu(
	i18n = "tickets",
	parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7",
	icon = "fa-tickets"
)
public class TicketResource extends NamedUUIDEntity {

	private static final long serialVersionUID = -1910827254987347824L;

	public static final String RESOURCE_KEY = "tickets";
	
	// A numeric id separate from the UUID, which the template resolver exposes as ticketId.
	@ObjectField(type = FieldType.INTEGER)
	Integer ticketId;
	
	// New tickets start at NORMAL priority, but the setter accepts null.
	@ObjectField(type = FieldType.ENUM)
	TicketPriority priority = TicketPriority.NORMAL;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users")
	User assignee;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users")
	User requestor;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users")
	Set<User> cc = new HashSet<>();
	
	// Holds plain email addresses, each checked as an email, unlike cc, which holds User
	// references.
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.EMAIL)
	Set<String> watchers = new HashSet<>();
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "ticketQueues")
	QueueResource queue;
	
	// Not annotated as an object field, unlike the other state, and starts false.
	Boolean closed = Boolean.FALSE;
	
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, references = "comments")
	Set<Comment> comments = new HashSet<>();
	
	// Points to another ticket of the same resource type.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = TicketResource.RESOURCE_KEY)
	TicketResource related;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = TicketStatusResource.RESOURCE_KEY)
	TicketStatusResource status;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "ticketTypes")
	TicketTypeResource type;
	
	@ObjectField(type = FieldType.BOOL)
	Boolean autoClose;
	
	// Allowed from 1 to 365 days, and when unset the getter reports 7.
	@ObjectField(type = FieldType.INTEGER)
	@Validator(type = ValidationType.RANGE, value = "1-365")
	Integer autoCloseDays;

	public Integer getTicketId() {
		return ticketId;
	}

	public void setTicketId(Integer ticketId) {
		this.ticketId = ticketId;
	}

	public TicketPriority getPriority() {
		return priority;
	}

	public void setPriority(TicketPriority priority) {
		this.priority = priority;
	}
	
	public Set<String> getWatchers() {
		return watchers;
	}

	public void setWatchers(Set<String> watchers) {
		this.watchers = watchers;
	}

	public User getAssignee() {
		return assignee;
	}

	public void setAssignee(User assignee) {
		this.assignee = assignee;
	}

	public User getRequestor() {
		return requestor;
	}

	public void setRequestor(User requestor) {
		this.requestor = requestor;
	}

	// Returns an empty string rather than null when there is no requestor.
	public String getRequestorEmail() {
		if(Objects.nonNull(requestor)) {
			return requestor.getEmail();
		}
		return "";
	}
	
	public Collection<User> getCc() {
		return cc;
	}

	// Copies into the existing set instead of replacing it, so the set keeps its identity, and a
	// null argument throws from addAll.
	public void setCc(Collection<User> cc) {
		this.cc.clear();
		this.cc.addAll(cc);
	}

	public QueueResource getQueue() {
		return queue;
	}

	public void setQueue(QueueResource queue) {
		this.queue = queue;
	}

	public Boolean getClosed() {
		return closed;
	}

	public void setClosed(Boolean closed) {
		this.closed = closed;
	}

	public Collection<Comment> getComments() {
		return comments;
	}

	// Unlike setCc, replaces the set reference, so the caller's set becomes the ticket's own.
	public void setComments(Set<Comment> comments) {
		this.comments = comments;
	}

	public TicketStatusResource getStatus() {
		return status;
	}

	public void setStatus(TicketStatusResource status) {
		this.status = status;
	}

	public TicketResource getRelated() {
		return related;
	}

	public void setRelated(TicketResource related) {
		this.related = related;
	}

	public TicketTypeResource getType() {
		return type;
	}

	public void setType(TicketTypeResource type) {
		this.type = type;
	}

	// Treats an unset flag as off, so the auto-closing job skips such tickets.
	public Boolean getAutoClose() {
		return Objects.isNull(autoClose) ? false : autoClose;
	}

	public void setAutoClose(Boolean autoClose) {
		this.autoClose = autoClose;
	}

	public Integer getAutoCloseDays() {
		return Objects.isNull(autoCloseDays) ? 7 : autoCloseDays;
	}

	public void setAutoCloseDays(Integer autoCloseDays) {
		this.autoCloseDays = autoCloseDays;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
