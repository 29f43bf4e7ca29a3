/*
 * Defines a stored ticket queue, a named entity assignable to roles, whose annotated fields drive
 * its generated table, form views and menu entry. @ObjectView groups the fields into status, type,
 * business-hours, email and option views, while visibility sits outside any named view.
 * QueueResourceServiceImpl reads the statuses, types and hours held here, and four getters turn a
 * stored null into a fixed default.
 */
package com.elvevik.plugins.ticketing.queues;

import com.elvevik.api.permissions.Permissions;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.ticketing.status.TicketStatusResource;
import com.elvevik.plugins.ticketing.types.TicketTypeResource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The resource key given here is the same constant getResourceKey returns, so the annotation and
 * the runtime key agree; the table shows name, visibility and the business-hours flag by default.
 */
@ObjectDefinition(resourceKey=QueueResource.RESOURCE_KEY)
@TableView(defaultColumns = { "name", "visibility", "enableBusinessHours" })
@Permissions(keys = { QueueResource.CHANGE })
@PageMenu(parent="1ae34d5c-c6cd-4f53-be7a-3c23898390f7",
	i18n="ticketQueues",
	icon="fa-sign-post"
)
public class QueueResource extends NamedAssignableUUIDEntity {

	private static final long serialVersionUID = 4513282113719999101L;

	public static final String RESOURCE_KEY = "ticketQueues";
	
	private static final String STATUS_VIEW  = "ticketQueuesStatus";
	private static final String TYPES_VIEW   = "ticketQueuesTypes";
	private static final String HOURS_VIEW   = "ticketQueuesHours";
	private static final String OPTIONS_VIEW = "ticketQueuesOptions";
	private static final String EMAIL_VIEW   = "ticketQueuesEmail";

	public static final String CHANGE = "ticketQueues.change";
	
	// Statuses offered in this queue; the service's beforeSave rejects the queue unless these
	// include at least one NEW, one OPEN and one CLOSED status.
	@ObjectField(type = FieldType.OBJECT_REFERENCE,references="ticketStatus")
	@ObjectView(STATUS_VIEW)
	Collection<TicketStatusResource> statuses = new HashSet<>();


	@ObjectField(type = FieldType.OBJECT_REFERENCE,references="ticketTypes")
	@ObjectView(TYPES_VIEW)
	Collection<TicketTypeResource> types = new HashSet<>();


	// Carries no @ObjectView, so it belongs to none of the named views; a null value reads as
	// CUSTOMER.
	@ObjectField(type = FieldType.ENUM)
	QueueVisibility visibility;


	@ObjectField(type = FieldType.BOOL)
	@ObjectView(HOURS_VIEW)
	Boolean enableBusinessHours;

	// Comma-separated opening and closing times per weekday, parsed by QueueResourceServiceImpl.
	@ObjectField(type = FieldType.TEXT)
	@ObjectView(HOURS_VIEW)
	String hours;

	// Stored lowercased by the service's beforeSave, so lookups by email address match regardless
	// of case.
	@ObjectField(type = FieldType.TEXT)
	@ObjectView(EMAIL_VIEW)
	String emailAddress;

	@ObjectField(type = FieldType.TEXT)
	@ObjectView(EMAIL_VIEW)
	String emailName;

	@ObjectField(type = FieldType.TEXT_AREA)
	@ObjectView(value = EMAIL_VIEW, renderer = FieldRenderer.HTML_EDITOR)
	String signatureTemplateHtml;

	// The seeded queue sets this to the 'New' status created under a fixed UUID.
	@ObjectField(type = FieldType.OBJECT_REFERENCE,references="ticketStatus")
	@ObjectView(OPTIONS_VIEW)
	TicketStatusResource defaultOpenStatus;

	@ObjectField(type = FieldType.BOOL)
	@ObjectView(OPTIONS_VIEW)
	Boolean notifyQueue;

	@ObjectField(type = FieldType.BOOL)
	@ObjectView(OPTIONS_VIEW)
	Boolean emailCreation;

	public Collection<TicketStatusResource> getStatuses() {
		return statuses;
	}

	// Takes a Set while the getter returns a Collection; the field starts as an empty HashSet, so
	// getStatuses().add works before any setter call, which the service's seeding relies on.
	public void setStatuses(Set<TicketStatusResource> statuses) {
		this.statuses = statuses;
	}

	public QueueVisibility getVisibility() {
		return visibility == null ? QueueVisibility.CUSTOMER : visibility;
	}
	
	public void setVisibility(QueueVisibility visibility) {
		this.visibility = visibility;
	}

	public Collection<TicketTypeResource> getTypes() {
		return types;
	}

	public void setTypes(Set<TicketTypeResource> types) {
		this.types = types;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public Boolean getEnableBusinessHours() {
		// A null flag reads as false, so isDuringBusinessHours treats a queue with the flag unset
		// as always open.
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

	public TicketStatusResource getDefaultOpenStatus() {
		return defaultOpenStatus;
	}

	public void setDefaultOpenStatus(TicketStatusResource defaultOpenStatus) {
		this.defaultOpenStatus = defaultOpenStatus;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Boolean getNotifyQueue() {
		return Objects.isNull(notifyQueue) ? Boolean.FALSE : notifyQueue;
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

	public Boolean getEmailCreation() {
		// Unlike the other Boolean flags, a null here reads as true.
		return emailCreation == null ? Boolean.TRUE : emailCreation;
	}

	public void setEmailCreation(Boolean emailCreation) {
		this.emailCreation = emailCreation;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	
}
