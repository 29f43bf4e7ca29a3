/*
 * Holds one ticketing topic's configuration: the statuses and conversation types it allows, its
 * visibility, optional business hours, an inbound email address and sender name, an HTML
 * signature, a default open status and two behaviour flags. The annotations say how each field is
 * shown, grouping related fields under the view names declared below. The getters give fallbacks
 * for the unset flags and visibility. TopicServiceImpl reads the hours text to work out opening
 * windows and lowercases the email address on save so lookups by address match.
 */
package com.elvevik.plugins.ticketing.topics;

import com.elvevik.api.permissions.Permissions;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.ticketing.status.ConversationStatus;
import com.elvevik.plugins.ticketing.types.ConversationType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The resource key matches RESOURCE_KEY, which getResourceKey returns; the table shows name,
 * visibility and the business-hours flag by default, and CHANGE is declared as this type's
 * permission key.
 */
@ObjectDefinition(resourceKey="topics")
@TableView(defaultColumns={"name","visibility","enableBusinessHours"})
@Permissions(keys = {Topic.CHANGE})
@PageMenu(i18n = "topics", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-signs-post")
public class Topic extends NamedAssignableUUIDEntity {

	private static final long serialVersionUID = 4513282113719999101L;
	
	public static final String RESOURCE_KEY = "topics";		

	// Fields annotated with the same view name are grouped together, for example
	// enableBusinessHours and hours under HOURS_VIEW.
	private static final String STATUS_VIEW = "topicsStatus";
	private static final String TYPES_VIEW = "topicsTypes";
	private static final String HOURS_VIEW = "topicsHours";
	private static final String OPTIONS_VIEW = "topicsOptions";
	private static final String EMAIL_VIEW = "topicsEmail";
	
	public static final String CHANGE = "topics.change";
	
	// Starts empty; TopicServiceImpl rejects a save unless this holds at least one NEW, one OPEN
	// and one CLOSED status.
	@ObjectField(type=FieldType.OBJECT_REFERENCE, references="conversationStatus")
	@ObjectView(STATUS_VIEW)
	Collection<ConversationStatus> statuses = new HashSet<>();
	
	// TopicServiceImpl adds the tenant's system type here on each save.
	@ObjectField(type=FieldType.OBJECT_REFERENCE, references="conversationTypes")
	@ObjectView(TYPES_VIEW)
	Collection<ConversationType> types = new HashSet<>();

	@ObjectField(type=FieldType.ENUM)
	TopicVisibility visibility;
	
	@ObjectField(type=FieldType.BOOL)
	@ObjectView(HOURS_VIEW)
	Boolean enableBusinessHours;

	// Comma-separated text that TopicServiceImpl reads as an opening and a closing time per
	// weekday, Sunday first, each as H:mm; a blank opening entry marks that day closed, e.g.
	// ",,09:00,17:00,..." is closed on Sunday and open 09:00 to 17:00 on Monday.
	@ObjectField(type=FieldType.TEXT)
	@ObjectView(HOURS_VIEW)
	String hours;
	
	@ObjectField(type=FieldType.TEXT)
	@ObjectView(EMAIL_VIEW)
	String emailAddress;
	
	@ObjectField(type=FieldType.TEXT)
	@ObjectView(EMAIL_VIEW)
	String emailName;
	
	@ObjectField(type=FieldType.TEXT_AREA)
	@ObjectView(value = EMAIL_VIEW, renderer = FieldRenderer.HTML_EDITOR)
	String signatureTemplateHtml;
	
	// For the seeded topic, TopicServiceImpl sets this to the New status it creates with a fixed
	// UUID.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "conversationStatus")
	@ObjectView(OPTIONS_VIEW)
	ConversationStatus defaultOpenStatus;
	
	@ObjectField(type = FieldType.BOOL)
	@ObjectView(OPTIONS_VIEW)
	Boolean notifyQueue;
	
	@ObjectField(type = FieldType.BOOL)
	@ObjectView(OPTIONS_VIEW)
	Boolean emailCreation;
	
	

	public Collection<ConversationStatus> getStatuses() {
		return statuses;
	}

	// Stores the given set itself, and the getter returns that same instance, so later changes to
	// it change the topic.
	public void setStatuses(Set<ConversationStatus> statuses) {
		this.statuses = statuses;
	}

	// Unset reads as Customer, without storing that value.
	public TopicVisibility getVisibility() {
		return visibility == null ? TopicVisibility.Customer : visibility;
	}

	public void setVisibility(TopicVisibility visibility) {
		this.visibility = visibility;
	}

	public Collection<ConversationType> getTypes() {
		return types;
	}

	public void setTypes(Set<ConversationType> types) {
		this.types = types;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	// Null reads as false, so business hours stay off until set.
	public Boolean getEnableBusinessHours() {
		return enableBusinessHours == null ? Boolean.FALSE : enableBusinessHours;
	}

	public void setEnableBusinessHours(Boolean enableBusinessHours) {
		this.enableBusinessHours = enableBusinessHours;
	}

	public String getSignatureTemplateHtml() {
		return signatureTemplateHtml;
	}

	public void setSignatureTemplateHtml(String emailBodyTemplateHtml) {
		this.signatureTemplateHtml = emailBodyTemplateHtml;
	}

	public ConversationStatus getDefaultOpenStatus() {
		return defaultOpenStatus;
	}

	public void setDefaultOpenStatus(ConversationStatus defaultOpenStatus) {
		this.defaultOpenStatus = defaultOpenStatus;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	// Null reads as false.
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

	// Unlike the other flags, null reads as true, so email creation is on by default.
	public Boolean getEmailCreation() {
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
