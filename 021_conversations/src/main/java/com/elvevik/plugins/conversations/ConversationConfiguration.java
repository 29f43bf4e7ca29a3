/*
 * Holds the conversation plugin's settings as a singleton record that appears as a configuration
 * item. It stores a reply threshold, a default follow-up schedule and a list of email terminator
 * tags.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

import java.util.Collection;

@ObjectDefinition(resourceKey = ConversationConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ConfigurationItem(resourceKey = ConversationConfiguration.RESOURCE_KEY, icon = "fa-comments-question")
public class ConversationConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 5941688248352234483L;
	public static final String RESOURCE_KEY = "conversationConfig";
	
	/**
	 * The default is given as text in the annotation; the Java field itself stays null until set.
	 * Accepted values lie from 0 to 3600.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "60")
	@Validator(type = ValidationType.RANGE, value = "0-3600")
	Integer replyThreshold;
	
	/**
	 * Defaults to 7 through the annotation and must stay within 0 to 365.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "7")
	@Validator(type = ValidationType.RANGE, value = "0-365")
	Integer defaultFollowupSchedule;
	
	/**
	 * Starts as an empty list, but the setter replaces the reference outright and can set it to
	 * null.
	 */
	@ObjectField(type = FieldType.TEXT)
	Collection<String> emailTerminatorTags = new java.util.ArrayList<>();
	
	public Integer getReplyThreshold() {
		return replyThreshold;
	}

	public void setReplyThreshold(Integer replyThreshold) {
		this.replyThreshold = replyThreshold;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Collection<String> getEmailTerminatorTags() {
		return emailTerminatorTags;
	}

	public void setEmailTerminatorTags(Collection<String> emailTerminatorTags) {
		this.emailTerminatorTags = emailTerminatorTags;
	}

}
