/*
 * Persisted, scheduled run of automated messages for a set of users on a queue, optionally tied to
 * a conversation starter and a conversation. AutomatedMessageServiceImpl.startJob builds a job
 * from a rule and stores it with the first message's delivery date. Each processJob call sends the
 * head of messages, then stores the rest and the next date, or deletes the job. processNewContact
 * sets disabled on jobs with stopOnResponse once a matching user responds. The annotations expose
 * the fields across five UI views and add a row action that calls the forwardJob endpoint for one
 * job.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.forms.AutomatedMessage;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Jobs are created by the service's startJob from rules, and this definition marks them not
 * creatable through the generic object UI.
 */
@ObjectDefinition(resourceKey = "automatedMessageJob", type = ObjectType.COLLECTION, creatable = false)
@TableView(defaultColumns = { "queue", "starter", "subject", "startDate", "deliveryDate", "users", "disabled" } )
@PageMenu(
		bundle = "automatedMessageJob",
		icon = "fa-calendar-day",
		i18n = "automatedMessageJob.names",
		parent = "396aa758-214e-4398-9bc3-8cec29a478f9",
		weight = 9999, withPermission = "automatedMessageJob.read", path = "/app/ui/search/automatedMessageJob")
@ObjectViews({
		// Each field's view attribute names one of these views, and weight orders them from job
		// details through to the users.
		@ObjectViewDefinition(bundle = "automatedMessageJob", value ="job", weight = 0),
		@ObjectViewDefinition(bundle = "automatedMessageJob", value ="conversation", weight = 100),
		@ObjectViewDefinition(bundle = "automatedMessageJob", value ="action", weight = 200),
		@ObjectViewDefinition(bundle = "automatedMessageJob", value ="messages", weight = 300),
		@ObjectViewDefinition(bundle = "automatedMessageJob", value ="users", weight = 400)
})
@TableAction(resourceKey = "sendNow", bundle = "automatedMessageJob", icon = "fa-play", url = "/app/api/messages/forwardJob/{uuid}", target = TableAction.Target.ROW, writeAction = true)
public class AutomatedMessageJob  extends AbstractUUIDEntity {

	public static final String RESOURCE_KEY = "automatedMessageJob";
	
	private static final long serialVersionUID = 54795821748363532L;
	
	// Recipients of each message, and the users matched against a responder in processNewContact;
	// processJob takes the first one as requestor when it has to create a conversation.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users", view = "users")
	private Collection<User> users = new HashSet<>();
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "queues", view = "conversation")
	private Queue queue;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "conversationStarters", view = "conversation")
	private ConversationStarter starter;
	
	// startJob sets this to true exactly when the rule has interrupt queues; only jobs with it set
	// are disabled by processNewContact.
	@ObjectField(type = FieldType.BOOL, view = "action")
	private Boolean stopOnResponse = false;
	
	// When true, processJob adds a non-private comment to the conversation instead of emailing the
	// users.
	@ObjectField(type = FieldType.BOOL, view = "messages")
	private Boolean postToConversation = false;
	
	// Copied from the rule's interrupt queues; processNewContact also matches a job whose
	// additional queues contain the responding queue.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "queues", view = "action")
	private Collection<Queue> additionalQueues;
	
	@ObjectField(type = FieldType.DATE, view = "job")
	private Date startDate;
	
	// getPendingJobs returns jobs whose date is before now. After each send it is recomputed from
	// today plus the send-day gap to the next message.
	@ObjectField(type = FieldType.DATE, view = "job")
	private Date deliveryDate;
	
	// Once set, processJob sends the current message and then deletes the job when its delivery
	// date has passed, instead of scheduling the next message.
	@ObjectField(type = FieldType.BOOL, view = "job")
	private Boolean disabled = false;
	
	@ObjectField(type = FieldType.TEXT, view = "job")
	private String timezone;
	
	// Ordered by ascending send day; the first element is the next to send, and processJob stores
	// the list minus that element after each send.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, references = "automatedMessage", view = "messages")
	private Collection<AutomatedMessage> messages;
	
	// Subject of the next message. It starts as the first message's subject, with placeholders
	// replaced by the starter-based startJob, and is later copied from the next message.
	@ObjectField(type = FieldType.TEXT, view = "job")
	private String subject;
	
	// Hidden reference to the conversation the messages are posted to. When a posting job has
	// none, processJob creates one on first send and saves it on the job.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "conversations", view = "conversation", hidden = true)
	private Conversation conversation;

	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> users) {
		this.users = users;
	}

	public Queue getQueue() {
		return queue;
	}

	public void setQueue(Queue queue) {
		this.queue = queue;
	}

	public Boolean getStopOnResponse() {
		return stopOnResponse;
	}

	public void setStopOnResponse(Boolean stopOnResponse) {
		this.stopOnResponse = stopOnResponse;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public Collection<AutomatedMessage> getMessages() {
		return messages;
	}

	public void setMessages(Collection<AutomatedMessage> rules) {
		this.messages = rules;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Collection<Queue> getAdditionalQueues() {
		return additionalQueues;
	}

	public void setAdditionalQueues(Collection<Queue> interuptQueues) {
		this.additionalQueues = interuptQueues;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation ticket) {
		this.conversation = ticket;
	}

	public Boolean getPostToConversation() {
		return postToConversation;
	}

	public void setPostToConversation(Boolean postToTickets) {
		this.postToConversation = postToTickets;
	}

	public ConversationStarter getStarter() {
		return starter;
	}

	public void setStarter(ConversationStarter starter) {
		this.starter = starter;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String nextMessageTitle) {
		this.subject = nextMessageTitle;
	}
}
