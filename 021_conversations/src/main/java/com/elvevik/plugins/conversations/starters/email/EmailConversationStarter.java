/*
 * Describes one mail-server inbox that new conversations can be started from. It is a persisted
 * collection entity whose annotated fields drive generated forms. Server settings sit in the
 * inboxView tab and the login sits in credsView. On each poll, EmailConversationStarterJob reads
 * the protocol, host, port, SSL flag, credentials and queues from every enabled instance.
 */
package com.elvevik.plugins.conversations.starters.email;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.inbox.InboxType;

import java.util.Collection;

/**
 * The polling job lists starters by searching for this same resource key value, so records of this
 * type are found only through it.
 */
@ObjectDefinition(resourceKey = EmailConversationStarter.RESOURCE_KEY, bundle = "conversationStarters", type = ObjectType.COLLECTION)
@ObjectViews({
	@ObjectViewDefinition(value = "inboxView", weight = 100),
	@ObjectViewDefinition(value = "credsView", weight = 200)
})
@GenerateEventTemplates
public class EmailConversationStarter extends ConversationStarter {

	private static final long serialVersionUID = -2794103469738052406L;

	public static final String RESOURCE_KEY = "emailConversationStarter";
	
	// Read through getEnabled by the polling job, which skips this starter when the value is
	// false.
	@ObjectField(type = FieldType.BOOL)
	Boolean enabled;

	// Each queue's own email address is compared, ignoring case, with the first recipient of an
	// incoming message. A match routes the new conversation to that queue instead of the starter's
	// default queue.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "queues", view = "conversation", weight = 1)
	Collection<Queue> queues;
	
	// The job passes this constant's name, in lower case, to the inbox downloader as the mail
	// protocol.
	@ObjectField(type = FieldType.ENUM, view = "inboxView")
	InboxType inboxType;
	
	@ObjectField(type = FieldType.TEXT, view = "inboxView")
	@Validators({
		// Three validators are declared so the value can be a host name or an IPv4 or IPv6
		// literal.
		@Validator(type = ValidationType.HOSTNAME),
		@Validator(type = ValidationType.IPV4),
		@Validator(type = ValidationType.IPV6)
	})
	String hostname;
	
	// Passed to the downloader along with the host; the PORT validator limits what can be saved.
	@ObjectField(type = FieldType.INTEGER, view = "inboxView")
	@Validator(type = ValidationType.PORT)
	Integer port;

	// Passed to the downloader as its SSL flag when the job checks this inbox.
	@ObjectField(type = FieldType.BOOL, view = "inboxView", renderer = FieldRenderer.CHECKBOX)
	Boolean useSSL;
	
	// Username and password are marked for automatic encryption, and the job passes both to the
	// downloader.
	@ObjectField(type = FieldType.TEXT, options = FieldOptions.AUTOMATIC_ENCRYPTION, view = "credsView")
	String username;
	
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION, view = "credsView")
	String password;
	
	// Each entry is validated as an email address.
	@ObjectField(type = FieldType.TEXT, view = "addresses", weight = 99999)
	@Validator(type = ValidationType.EMAIL)
	Collection<String> otherAddresses;
	
	public Collection<Queue> getQueues() {
		return queues;
	}

	public void setQueues(Collection<Queue> queues) {
		this.queues = queues;
	}

	public InboxType getInboxType() {
		return inboxType;
	}

	public void setInboxType(InboxType inboxType) {
		this.inboxType = inboxType;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public Boolean getUseSSL() {
		return useSSL;
	}

	public void setUseSSL(Boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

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

	// Email starters supply no fixed subject. New conversations take the subject line of the
	// incoming message instead.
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
