/*
 * Abstract base for conversation starters backed by a typed inbox. It holds the settings such
 * starters share: whether the starter is enabled, its queues and its extra addresses. The type
 * parameter ties each subclass to one Inbox type. Each subclass exposes that inbox through
 * getInbox and setInbox and decides how it is stored.
 */
package com.elvevik.plugins.conversations.starters.email;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.inbox.Inbox;

import java.util.Collection;

@ObjectDefinition(resourceKey = InboxConversationStarter.RESOURCE_KEY, bundle = "conversationStarters", type = ObjectType.COLLECTION)
@ObjectViewDefinition(value = "credsView", weight = 200)
public abstract class InboxConversationStarter<T extends Inbox> extends ConversationStarter {

	private static final long serialVersionUID = -2794103469738052406L;

	public static final String RESOURCE_KEY = "inboxConversationStarter";
	
	@ObjectField(type = FieldType.BOOL)
	Boolean enabled;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "queues", view = "conversation", weight = 1)
	Collection<Queue> queues;
	
	/**
	 * Each extra address is validated as an email address.
	 */
	@ObjectField(type = FieldType.TEXT, view = "addresses", weight = 99999)
	@Validator(type = ValidationType.EMAIL)
	Collection<String> otherAddresses;
	
	public abstract T getInbox();
	
	public abstract void setInbox(T inbox);
	
	public Collection<Queue> getQueues() {
		return queues;
	}

	public void setQueues(Collection<Queue> queues) {
		this.queues = queues;
	}

	/**
	 * Subclasses return their own key instead, as GmailConversationStarter does.
	 */
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * No fixed subject is provided at this level.
	 */
	@Override
	public String getSubject() {
		return null;
	}

	public Collection<String> getOtherAddresses() {
		return otherAddresses;
	}

	public void setOtherAddresses(Collection<String> otherAddresses) {
		this.otherAddresses = otherAddresses;
	}
}
