/*
 * Persistent ticket: a named entity with a numeric id, priority, requestor, assignee, copied
 * users, watcher addresses, queue, status, type and embedded comments. It also holds a link to a
 * related ticket and auto-close settings. Several getters return fallbacks instead of null, and
 * ConversationAutoClosingJob relies on those for the auto-close flag and days. Priority starts at
 * NORMAL and closed starts false.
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
import com.elvevik.plugins.ticketing.status.ConversationStatus;
import com.elvevik.plugins.ticketing.topics.Topic;
import com.elvevik.plugins.ticketing.types.ConversationType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@ObjectDefinition(resourceKey = TicketResource.RESOURCE_KEY)
@TableView(defaultColumns = { "name", "priority", "requestor", "assignee", "queue", "type", "status"})
@PageMenu(i18n = TicketResource.RESOURCE_KEY, parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-ticket")
public class TicketResource extends NamedUUIDEntity {
    private static final long serialVersionUID = -1910827254987347824L;

    public static final String RESOURCE_KEY = "tickets";

    @ObjectField(type = FieldType.INTEGER)
    Integer ticketId;

    // setPriority can still store null, which TicketResolver renders as an empty string.
    @ObjectField(type = FieldType.ENUM)
    TicketPriority priority = TicketPriority.NORMAL;

    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users")
    User assignee;

    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users")
    User requestor;

    // setCc refills this same set instead of replacing it. Duplicates in the input collapse by
    // equals, and a reference obtained from getCc sees the new contents. Passing null to setCc
    // throws, because addAll needs a collection to iterate.
    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users")
    Set<User> cc = new HashSet<>();

    // Plain address strings rather than user references; the field carries an email validator.
    @ObjectField(type = FieldType.TEXT)
    @Validator(type = ValidationType.EMAIL)
    Set<String> watchers = new HashSet<>();

    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = "topics")
    Topic queue;

    // Starts as false and, unlike its neighbours, carries no field annotation.
    Boolean closed = Boolean.FALSE;

    // setComments replaces the set reference, unlike setCc, which copies into the existing set.
    @ObjectField(type = FieldType.OBJECT_EMBEDDED, references = "comments")
    Set<Comment> comments = new HashSet<>();

    // May point to another ticket of this same resource type.
    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = RESOURCE_KEY)
    TicketResource related;

    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = "conversationStatus")
    ConversationStatus status;

    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = "conversationTypes")
    ConversationType type;

    @ObjectField(type = FieldType.BOOL)
    Boolean autoClose;

    // The validator limits stored values to 1 through 365.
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

    // Returns an empty string rather than null when no requestor is set.
    public String getRequestorEmail() {
        if (Objects.nonNull(requestor)) {
            return requestor.getEmail();
        }
        return "";
    }

    public Collection<User> getCc() {
        return cc;
    }

    public void setCc(Collection<User> cc) {
        this.cc.clear();
        this.cc.addAll(cc);
    }

    public Topic getQueue() {
        return queue;
    }

    public void setQueue(Topic queue) {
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

    public void setComments(Set<Comment> comments) {
        this.comments = comments;
    }

    public ConversationStatus getStatus() {
        return status;
    }

    public void setStatus(ConversationStatus status) {
        this.status = status;
    }

    public TicketResource getRelated() {
        return related;
    }

    public void setRelated(TicketResource related) {
        this.related = related;
    }

    public ConversationType getType() {
        return type;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    // Null counts as false, so a ticket is auto-closed only after the flag is set explicitly.
    public Boolean getAutoClose() {
        return Objects.isNull(autoClose) ? Boolean.FALSE : autoClose;
    }

    public void setAutoClose(Boolean autoClose) {
        this.autoClose = autoClose;
    }

    // Null falls back to 7 days. With no value set, a ticket last modified on day 0 becomes due on
    // day 7 in ConversationAutoClosingJob.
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
