/*
 * Holds the settings of one conversation queue as a NamedAssignableUUIDEntity, and the class
 * annotations let the template layer build its table, forms, permission and menu entry under the
 * resource key "queues". Each annotated field is placed in one of five form views through the view
 * constants, covering statuses, business hours, notification options, email identity and assistant
 * settings. QueueServiceImpl checks the status collection before a save, reads the hours string to
 * work out business time, and finds queues by lowercased email address or by name.
 */
package com.elvevik.plugins.conversations.queues;

import com.elvevik.api.permissions.Permissions;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ai.AIContext;
import com.elvevik.plugins.conversations.status.Status;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

/**
 * The table starts with the name and business-hours columns, the menu entry appears only with the
 * queues.read permission, and CHANGE is the permission key registered for the class.
 */
@ObjectDefinition(resourceKey = Queue.RESOURCE_KEY)
@TableView(defaultColumns = { "name", "enableBusinessHours" })
@Permissions(keys = Queue.CHANGE)
@PageMenu(i18n = "queues.names", parent = "396aa758-214e-4398-9bc3-8cec29a478f9", icon = "fa-signs-post", weight = 200, withPermission = "queues.read")
public class Queue extends NamedAssignableUUIDEntity {

	private static final long serialVersionUID = 4513282113719999101L;

	public final static String RESOURCE_KEY = "queues";

	// Form view names; fields that share a view constant are shown together on one form section.
	private static final String STATUS_VIEW = "ticketQueuesStatus";
	private static final String HOURS_VIEW = "ticketQueuesHours";
	private static final String OPTIONS_VIEW = "ticketQueuesOptions";
	private static final String EMAIL_VIEW = "ticketQueuesEmail";
	private static final String INTELIGENCE_VIEW = "inteligenceView"; 
	
	
	public static final String CHANGE = "queues.change";
	
	// Statuses a conversation in this queue may take; QueueServiceImpl fills an empty collection
	// with the system statuses and otherwise requires New, Open, Closed, Inactive and Closing
	// types before a save. It starts as an empty HashSet, so iteration order is not defined.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "statuses", view = STATUS_VIEW)
	Collection<Status> statuses = new HashSet<>();

	// Null counts as off, because getEnableBusinessHours reports FALSE for null; while off,
	// isDuringBusinessHours returns true.
	@ObjectField(type = FieldType.BOOL, view = HOURS_VIEW)
	Boolean enableBusinessHours;
	
	// Comma-separated hour:minute opening and closing times read as one pair per weekday, Sunday
	// at entries 0 and 1, Monday at 2 and 3, up to Saturday at 12 and 13; a blank opening entry
	// marks a day without business hours.
	@ObjectField(type = FieldType.TEXT, view = HOURS_VIEW)
	String hours;
	
	@ObjectField(type = FieldType.TEXT, view = EMAIL_VIEW)
	String emailAddress;
	
	@ObjectField(type = FieldType.TEXT, view = EMAIL_VIEW)
	String emailName;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = EMAIL_VIEW, renderer = FieldRenderer.HTML_EDITOR)
	String signatureTemplateHtml;
	
	// Both default statuses reference the statuses resource; initializeTenant sets
	// defaultOpenStatus of the seeded queue to its Open status and leaves defaultNewStatus null.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "statuses", view = OPTIONS_VIEW)
	Status defaultNewStatus;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "statuses", view = OPTIONS_VIEW)
	Status defaultOpenStatus;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = OPTIONS_VIEW)
	Boolean notifyQueue;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = OPTIONS_VIEW)
	Boolean notifyRequestors;
	

	@ObjectField(type = FieldType.BOOL, view = OPTIONS_VIEW, defaultValue = "false")
	Boolean closeIsFinal;

	@ObjectField(type = FieldType.BOOL, view = OPTIONS_VIEW, defaultValue = "false")
	Boolean autoDelete;
	
	@ObjectField(type = FieldType.BOOL, view = INTELIGENCE_VIEW, defaultValue = "false")
	Boolean processModeratorComments;

	@ObjectField(type = FieldType.BOOL, view = INTELIGENCE_VIEW, defaultValue = "false")
	Boolean summarise;
	@ObjectField(type = FieldType.BOOL, view = OPTIONS_VIEW, defaultValue = "false")
	Boolean notifySummary;

	@ObjectField(type = FieldType.BOOL, view = OPTIONS_VIEW, defaultValue = "false")
	Boolean requireCustomerAccount;
	
	// Hidden from the generated forms and set through setMigrationId.
	@ObjectField(type = FieldType.INTEGER, hidden = true)
	Integer migrationId;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = INTELIGENCE_VIEW)
	String description;
	
	@ObjectField(type = FieldType.BOOL, view = INTELIGENCE_VIEW, defaultValue = "false")
	Boolean suggestResponse;
	
	@ObjectField(type = FieldType.BOOL, view = INTELIGENCE_VIEW, defaultValue = "false")
	Boolean sendConfidentResponse;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users", view = INTELIGENCE_VIEW)
	User agentUser;
	
	// Starts as an empty HashSet of references to the aiContext resource.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "aiContext", view = INTELIGENCE_VIEW)
	Collection<AIContext> responseContexts = new HashSet<>();
	
	public Integer getMigrationId() {
		return migrationId;
	}

	public void setMigrationId(Integer migrationId) {
		this.migrationId = migrationId;
	}

	public Collection<Status> getStatuses() {
		return statuses;
	}

	public void setStatuses(Collection<Status> statuses) {
		this.statuses = statuses;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	// Null reads as FALSE, which isDuringBusinessHours needs because it unboxes this value inside
	// a negation.
	public Boolean getEnableBusinessHours() {
		return enableBusinessHours == null ? Boolean.FALSE : enableBusinessHours;
	}

	public void setEnableBusinessHours(Boolean enableBusinessHours) {
		this.enableBusinessHours = enableBusinessHours;
	}

	public String getSignatureTemplateHtml() {
		return signatureTemplateHtml;
	}

	public void setSignatureTemplateHtml(String signatureTemplateHtml) {
		this.signatureTemplateHtml = signatureTemplateHtml;
	}

	public Status getDefaultNewStatus() {
		return defaultNewStatus;
	}

	public void setDefaultNewStatus(Status defaultNewStatus) {
		this.defaultNewStatus = defaultNewStatus;
	}

	public Status getDefaultOpenStatus() {
		return defaultOpenStatus;
	}

	public void setDefaultOpenStatus(Status defaultOpenStatus) {
		this.defaultOpenStatus = defaultOpenStatus;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Boolean getProcessModeratorComments() {
		return processModeratorComments;
	}

	public void setProcessModeratorComments(Boolean processModeratorComments) {
		this.processModeratorComments = processModeratorComments;
	}

	// Null reads as TRUE, matching the field's form default, so a record with no stored value
	// still notifies the queue.
	public Boolean getNotifyQueue() {
		return Objects.isNull(notifyQueue) ? Boolean.TRUE : notifyQueue;
	}

	public void setNotifyQueue(Boolean notifyQueue) {
		this.notifyQueue = notifyQueue;
	}

	public String getEmailName() {
		return emailName;
	}

	public void setEmailName(String emailName) {
		this.emailName = emailName;
	}

	// Returns the same key the class annotations use, tying instances to the queues resource.
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getCloseIsFinal() {
		return closeIsFinal;
	}

	public void setCloseIsFinal(Boolean closeIsFinal) {
		this.closeIsFinal = closeIsFinal;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getSummarise() {
		return summarise;
	}

	public void setSummarise(Boolean summarise) {
		this.summarise = summarise;
	}

	public Boolean getNotifySummary() {
		return notifySummary;
	}

	public void setNotifySummary(Boolean notifySummary) {
		this.notifySummary = notifySummary;
	}

	public Boolean getSuggestResponse() {
		return suggestResponse;
	}

	public void setSuggestResponse(Boolean suggestResponse) {
		this.suggestResponse = suggestResponse;
	}

	public Collection<AIContext> getResponseContexts() {
		return responseContexts;
	}

	public void setResponseContexts(Collection<AIContext> responseContexts) {
		this.responseContexts = responseContexts;
	}

	public User getAgentUser() {
		return agentUser;
	}

	public void setAgentUser(User agentUser) {
		this.agentUser = agentUser;
	}

	public Boolean getSendConfidentResponse() {
		return sendConfidentResponse;
	}

	public void setSendConfidentResponse(Boolean sendConfidentResponse) {
		this.sendConfidentResponse = sendConfidentResponse;
	}

	public Boolean getRequireCustomerAccount() {
		return requireCustomerAccount;
	}

	public void setRequireCustomerAccount(Boolean requireCustomerAccount) {
		this.requireCustomerAccount = requireCustomerAccount;
	}

	// Unlike getNotifyQueue, this returns the stored value as is, so callers may see null despite
	// the form default of true.
	public Boolean getNotifyRequestors() {
		return notifyRequestors;
	}

	public void setNotifyRequestors(Boolean notifyRequestors) {
		this.notifyRequestors = notifyRequestors;
	}

	public Boolean getAutoDelete() {
		return autoDelete;
	}

	public void setAutoDelete(Boolean autoDelete) {
		this.autoDelete = autoDelete;
	}

}
