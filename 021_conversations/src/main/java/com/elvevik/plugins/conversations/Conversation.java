/*
 * Defines the persisted conversation record and, through its annotations, how the platform lists,
 * searches, edits and groups it. The fields are split across four named views (status, customer,
 * CC and events), and the view constants double as the keys that each field's view attribute
 * points to. Most accessors are plain get/set pairs, but the CC setter copies into the existing
 * list. The requestor email accessor also derives its value from the requestor rather than storing
 * it. Records cannot be created through the generic object screens because creatable is false.
 * Ticket ids must be unique, as the unique index on that column requires.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.TaggedUUIDEntity;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.SortOrder;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.UniqueIndex;
import com.elvevik.api.template.UpdateURL;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.ViewURL;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.menu.PageMenus;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.plugins.conversations.topics.Category;
import com.elvevik.plugins.conversations.topics.Topic;
import com.elvevik.plugins.crm.Customer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

/**
 * The table opens sorted by lastModified, newest first, and three of its default columns (status,
 * priority, lastModified) are produced and sorted through ConversationService rather than read
 * directly from the field.
 */
@ObjectDefinition(resourceKey = Conversation.RESOURCE_KEY, creatable = false)
@TableView(defaultColumns = { "status", "priority", "lastModified", "ticketId", "queue", "subject", "assignee", "requestor", "customer", "topic", "tags" }, multipleDelete = true,
	sortOrder=SortOrder.DESC, sortField = "lastModified", otherColumns = {
	@DynamicColumn(resourceKey = "status", sortColumn = "status", service = ConversationService.class),
	@DynamicColumn(resourceKey = "priority", sortColumn = "priority", service = ConversationService.class),
	@DynamicColumn(resourceKey = "lastModified", sortColumn = "lastModified", service = ConversationService.class)
})
@PageMenus({
	// The two entries below name this UUID as their parent. One is shown only to users holding
	// conversations.read, the other only to users without it, and the latter sends them to
	// /app/ui/user-conversations instead.
	@PageMenu(uuid = "396aa758-214e-4398-9bc3-8cec29a478f9", i18n = "conversations.names", icon = "fa-comments",  weight = 1),
	@PageMenu(parent = "396aa758-214e-4398-9bc3-8cec29a478f9", i18n = "conversations.names", icon = "fa-comments",  weight = 0, withPermission = { "conversations.read" } ),
	@PageMenu(parent = "396aa758-214e-4398-9bc3-8cec29a478f9", i18n = "conversations.names", icon = "fa-comments",  weight = 0, withoutPermission = { "conversations.read" }, path = "/app/ui/user-conversations" )
})
@UpdateURL("/app/ui/conversation-update/{uuid}")
@ViewURL("/app/ui/conversation-view/{uuid}")
@UniqueIndex(columns = { "ticketId" })
@ObjectViews({
	// Each value here must match a view name used in a field's view attribute. CUSTOMER_VIEW and
	// CC_VIEW share weight 2000.
	@ObjectViewDefinition(value = Conversation.STATUS_VIEW, weight = 0),
	@ObjectViewDefinition(value = Conversation.CUSTOMER_VIEW, weight = 2000),
	@ObjectViewDefinition(value = Conversation.CC_VIEW, weight = 2000),
	@ObjectViewDefinition(value = Conversation.EVENTS_VIEW, weight = 3000)
})
@ObjectServiceBean(bean = ConversationService.class)
@GenerateEventTemplates 
@TableActions({
	// Both actions act on the rows selected in the table, post them to their own API URL and
	// require conversations.write.
	@TableAction(bundle = "conversations", resourceKey = "inactivate", icon = "fa-pause", url = "/app/api/conversations/inactivate", 
		permissions = { "conversations.write" },
		target = TableAction.Target.SELECTION
	),
	@TableAction(bundle = "conversations", resourceKey = "close", icon = "fa-circle-xmark", url = "/app/api/conversations/close", 
		permissions = { "conversations.write" },
		target = TableAction.Target.SELECTION
	)
	
})
public class Conversation extends TaggedUUIDEntity {
	
	// Also used by the hidden related field as its reference target, so a related entry points at
	// another conversation.
	public static final String RESOURCE_KEY = "conversations";
	public static final String STATUS_VIEW = "statusView";
	public static final String CUSTOMER_VIEW = "customerView";
	public static final String CC_VIEW = "othersView";
	public static final String EVENTS_VIEW = "eventsView";
	
	private static final long serialVersionUID = 347168823190227440L;
	
	@ObjectField(type = FieldType.TEXT, nameField = true, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private String subject;
	
	// Weight 10000 is far above the other fields' values, and searching by customer requires read
	// access to the referenced customer.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, searchable = true, options = FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, weight = 10000, view = CUSTOMER_VIEW)
	private Customer customer;
	
	// Hidden and read-only in forms, yet still searchable, and kept unique by the class-level
	// unique index.
	@ObjectField(type = FieldType.INTEGER, hidden = true, readOnly = true, searchable = true)
	private Integer ticketId;
	
	// The meta URL gives the lookup endpoint for choosing an assignee, with {uuid} filled per
	// conversation.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, searchable = true, references = "users", options = FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, 
			view = CC_VIEW, meta = "url=/app/api/conversations/moderators/{uuid}")
	private User assignee;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users", searchable = true, options = FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, view = CC_VIEW)
	private User requestor;
	
	// Initialised to an empty list so getCc never returns null on a fresh object; the meta URL
	// names its own lookup endpoint, separate from the assignee's.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users", searchable = true, options = FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, 
			view = CC_VIEW, meta = "url=/app/api/conversations/cc/{uuid}")
	private Collection<User> cc = new ArrayList<>();
	
	// New conversations start at Normal priority unless a caller sets another value.
	@ObjectField(type = FieldType.ENUM, searchable = true, view = STATUS_VIEW)
	private ConversationPriority priority = ConversationPriority.Normal;
	
	// A text collection in which each entry is checked by the EMAIL validator.
	@ObjectField(type = FieldType.TEXT, searchable = true, view = CC_VIEW)
	@Validator(type = ValidationType.EMAIL)
	private Collection<String> notifyEmails = new ArrayList<>();
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "queues", searchable = true, options = FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, 
			view = STATUS_VIEW, renderer = FieldRenderer.DROPDOWN)
	@Validator(type = ValidationType.REQUIRED)
	private Queue queue;
	
	// Hidden link to another conversation, stored as a bare UUID reference rather than a loaded
	// object.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = Conversation.RESOURCE_KEY, hidden = true)
	private UUIDReference related;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "conversationStarters", hidden = true)
	private ConversationStarter starter;
	
	// Subject, queue, status, topic and category are the fields marked REQUIRED.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "statuses", searchable = true, view = STATUS_VIEW, renderer = FieldRenderer.DROPDOWN)
	@Validator(type = ValidationType.REQUIRED)
	private Status status;
	
	@ObjectField(type = FieldType.DATE, view = EVENTS_VIEW)
	private Date closeDate;
	
	@ObjectField(type = FieldType.DATE, view = EVENTS_VIEW)
	private Date nextFollowUp;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "topics", searchable = true, options = FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, 
			view = STATUS_VIEW, renderer = FieldRenderer.DROPDOWN)
	@Validator(type = ValidationType.REQUIRED)
	private Topic topic;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "categories", searchable = true, options = FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, 
			view = STATUS_VIEW, renderer = FieldRenderer.DROPDOWN)
	@Validator(type = ValidationType.REQUIRED)
	private Category category;
	
	@ObjectField(type = FieldType.INTEGER, hidden = true)
	private Integer migrationId;
	
	@ObjectField(type = FieldType.TEXT_AREA, hidden = true)
	private String summary;

	// Weight 9999 sits just below the customer field's 10000.
	@ObjectField(type = FieldType.TEXT, view = STATUS_VIEW, weight = 9999)
	private String lang;
	
	

	public Integer getMigrationId() {
		return migrationId;
	}

	public void setMigrationId(Integer migrationId) {
		this.migrationId = migrationId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Integer getTicketId() {
		return ticketId;
	}

	public void setTicketId(Integer ticketId) {
		this.ticketId = ticketId;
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

	public Collection<User> getCc() {
		return cc;
	}

	public void setCc(Collection<User> cc) {
		// Clears and refills the existing list rather than swapping the reference, so a collection
		// obtained earlier from getCc still reflects the new contents. Passing null makes addAll
		// throw NullPointerException.
		this.cc.clear();
		this.cc.addAll(cc);
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public ConversationPriority getPriority() {
		return priority;
	}

	public void setPriority(ConversationPriority priority) {
		this.priority = priority;
	}

	public Collection<String> getNotifyEmails() {
		return notifyEmails;
	}

	public void setNotifyEmails(Collection<String> notifyEmails) {
		// Unlike setCc, this stores the caller's collection itself, so later changes to that
		// collection show up here and null is accepted.
		this.notifyEmails = notifyEmails;
	}

	public String getRequestorEmail() {
		// Returns an empty string instead of null when no requestor is set, so callers need no
		// null check.
		if(Objects.nonNull(requestor)) {
			return requestor.getEmail();
		}
		return "";
	}

	public Queue getQueue() {
		return queue;
	}

	public void setQueue(Queue queue) {
		this.queue = queue;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public UUIDReference getRelated() {
		return related;
	}

	public void setRelated(UUIDReference related) {
		this.related = related;
	}

	public Topic getTopic() {
		return topic;
	}
	
	public void setTopic(Topic type) {
		this.topic = type;
	}
	
	public ConversationStarter getStarter() {
		return starter;
	}

	public void setStarter(ConversationStarter starter) {
		this.starter = starter;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	public Date getNextFollowUp() {
		return nextFollowUp;
	}

	public void setNextFollowUp(Date nextFollowUp) {
		this.nextFollowUp = nextFollowUp;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}
	
}
