/*
 * Persisted entity that links a list of email addresses to one conversation queue; tables show its
 * name, addresses and queue by default.
 */
package com.elvevik.plugins.conversations.starters.email;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.conversations.queues.Queue;

import java.util.Collection;

/**
 * Declared as a single object type, while the starter entities beside it are collection types.
 */
@ObjectDefinition(resourceKey = EmailQueue.RESOURCE_KEY, type = ObjectType.OBJECT)
@TableView(defaultColumns = { "name", "emailAddresses", "queue" })
public class EmailQueue extends NamedUUIDEntity {

	private static final long serialVersionUID = 374729956920333546L;
	
	public static final String RESOURCE_KEY = "emailQueue";
	
	// Each entry in the list is validated as an email address.
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.EMAIL)
	Collection<String> emailAddresses;
	
	// Chosen from the existing queues through a dropdown in the generated form.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "queues", renderer = FieldRenderer.DROPDOWN)
	Queue queue;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Collection<String> getEmailAddresses() {
		return emailAddresses;
	}

	public void setEmailAddresses(Collection<String> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public Queue getQueue() {
		return queue;
	}

	public void setQueue(Queue queue) {
		this.queue = queue;
	}
}
