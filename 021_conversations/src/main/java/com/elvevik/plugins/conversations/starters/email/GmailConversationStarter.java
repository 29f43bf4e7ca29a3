/*
 * Email conversation starter whose mail account is a GmailInbox, stored embedded in the starter
 * record and edited in its accountView tab. The enabled flag, queues and extra addresses come from
 * InboxConversationStarter. The overrides here read and write those same inherited fields.
 */
package com.elvevik.plugins.conversations.starters.email;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.inbox.gmail.GmailInbox;

import java.util.Collection;

@ObjectDefinition(resourceKey = GmailConversationStarter.RESOURCE_KEY, bundle = "conversationStarters", type = ObjectType.COLLECTION)
@ObjectViewDefinition(value = "accountView", weight = 200)
@GenerateEventTemplates
public class GmailConversationStarter extends InboxConversationStarter<GmailInbox> {

	private static final long serialVersionUID = -2794103469738052406L;

	public static final String RESOURCE_KEY = "gmailConversationStarter";
	
	/**
	 * Embedded instead of referenced, so the inbox settings are saved as part of this starter.
	 * getInbox and setInbox implement the base class's abstract typed accessors with this field.
	 */
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, references = "gmailInbox", view = "accountView")
	GmailInbox inbox;
	
	@Override
	public Collection<Queue> getQueues() {
		return queues;
	}

	@Override
	public void setQueues(Collection<Queue> queues) {
		this.queues = queues;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public Boolean getEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * No fixed subject, the same as the base class.
	 */
	@Override
	public String getSubject() {
		return null;
	}

	@Override
	public Collection<String> getOtherAddresses() {
		return otherAddresses;
	}

	@Override
	public void setOtherAddresses(Collection<String> otherAddresses) {
		this.otherAddresses = otherAddresses;
	}

	@Override
	public void setInbox(GmailInbox inbox) {
		this.inbox = inbox;
	}

	@Override
	public GmailInbox getInbox() {
		return inbox;
	}
}
