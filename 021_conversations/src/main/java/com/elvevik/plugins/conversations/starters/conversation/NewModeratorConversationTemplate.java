/*
 * The moderator variant of the new-conversation form, adding requestor, assignee and cc users in a
 * people view. NewConversationPage switches to this key for readers of "conversations". It shares
 * the parent bundle, so the inherited fields keep their labels.
 */
package com.elvevik.plugins.conversations.starters.conversation;

import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.user.User;

import java.util.Collection;

@ObjectDefinition(bundle = NewConversationTemplate.RESOURCE_KEY, resourceKey = NewModeratorConversationTemplate.RESOURCE_KEY)
@ObjectViewDefinition(value="peopleView", weight=500)
public class NewModeratorConversationTemplate extends NewConversationTemplate {

	private static final long serialVersionUID = -7854636997481435933L;

	public static final String RESOURCE_KEY = "newModeratorConversationTemplate";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	/**
	 * The requestor, assignee and cc fields all reference the "users" collection, and their
	 * weights of 0, 500 and 1000 order them within peopleView.
	 */
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references="users", view ="peopleView", weight=0)
	User requestor;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references="users", view ="peopleView", weight=500)
	User assignee;
	
	/**
	 * Cc can name any number of users.
	 */
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references="users", view ="peopleView", weight=1000)
	Collection<User> cc;

	public User getRequestor() {
		return requestor;
	}

	public void setRequestor(User requestor) {
		this.requestor = requestor;
	}

	public User getAssignee() {
		return assignee;
	}

	public void setAssignee(User assignee) {
		this.assignee = assignee;
	}

	public Collection<User> getCc() {
		return cc;
	}

	public void setCc(Collection<User> cc) {
		this.cc = cc;
	}
}
