package com.elvevik.plugins.expenses;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * A message of an inbox (auth: the UUID of its Gmail authorization or e-mail starter) that has been
 * scanned, so that it is not scanned again.
 */
@ObjectDefinition(resourceKey = ScannedMessage.RESOURCE_KEY, creatable = false)
public class ScannedMessage extends AbstractUUIDEntity {

	private static final long serialVersionUID = -2978420461137930157L;

	public static final String RESOURCE_KEY = "scannedMessage";

	@ObjectField(type = FieldType.TEXT, searchable = true)
	String auth;

	@ObjectField(type = FieldType.TEXT, searchable = true)
	String messageId;

	@ObjectField(type = FieldType.TEXT, searchable = true)
	String threadId;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
}
