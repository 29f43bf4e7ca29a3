/*
 * Form model submitted from the new-conversation page. It holds the chosen starter and a redirect
 * path in hidden fields, a required subject, a markdown message and file attachments. Message
 * fields come first and files last, as set by the view weights. NewModeratorConversationTemplate
 * extends it with people fields and shares its bundle.
 */
package com.elvevik.plugins.conversations.starters.conversation;

import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.conversations.starters.ConversationStarter;

import java.util.Collection;

@ObjectDefinition(bundle = NewConversationTemplate.RESOURCE_KEY, resourceKey = NewConversationTemplate.RESOURCE_KEY)
@ObjectViews({@ObjectViewDefinition(value="messageView", weight=0),
	@ObjectViewDefinition(value="filesView", weight=9999)})
public class NewConversationTemplate extends AbstractUUIDEntity {

	private static final long serialVersionUID = -7854636997481435933L;
	
	public static final String RESOURCE_KEY = "newConversationTemplate";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	// Hidden from the form. The value can be any entry in the "conversationStarters" collection,
	// not only new-conversation starters.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references="conversationStarters", hidden=true)
	private ConversationStarter starter;
	
	// Hidden path to go to after submitting. NewConversationPage sets either
	// "/app/ui/search/conversations" or "/app/ui/user-conversations".
	@ObjectField(type = FieldType.TEXT, hidden=true)
	private String redirect;
	
	// This is the form's own required subject, separate from ConversationStarter.getSubject.
	@ObjectField(type = FieldType.TEXT, view ="messageView")
	@Validator(type = ValidationType.REQUIRED)
	private String subject;
	
	@ObjectField(type = FieldType.TEXT_AREA, view ="messageView", weight=500, renderer = FieldRenderer.MARKDOWN_EDITOR)
	private String message;

	// Placed in the last view because of its 9999 weight.
	@ObjectField(type = FieldType.ATTACHMENT, view="filesView", weight=1000)
	private Collection<FileAttachment> attachments;
	

	public ConversationStarter getStarter() {
		return starter;
	}

	public void setStarter(ConversationStarter starter) {
		this.starter = starter;
	}

	public String getRedirect() {
		return redirect;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Collection<FileAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(Collection<FileAttachment> attachments) {
		this.attachments = attachments;
	}
}
