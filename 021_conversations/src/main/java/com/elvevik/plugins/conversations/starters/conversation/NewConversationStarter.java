/*
 * A starter that backs the new-conversation dropdown and page. It holds an audience visibility
 * plus the page heading and rich content that NewConversationPage renders. It reports its own
 * resource key, which the dropdown query matches by.
 */
package com.elvevik.plugins.conversations.starters.conversation;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.conversations.starters.ConversationStarter;

@ObjectDefinition(resourceKey = NewConversationStarter.RESOURCE_KEY, bundle = ConversationStarter.RESOURCE_KEY)
@ObjectViewDefinition(value="templateView", weight=9999)
@GenerateEventTemplates
public class NewConversationStarter extends ConversationStarter {

	public static final String RESOURCE_KEY = "newConversationStarter";
	private static final long serialVersionUID = -6494309554242694233L;

	/**
	 * This field is not required. A null value is excluded by the dropdown query and rejected by
	 * NewConversationPage, so such a starter cannot be used until a visibility is set.
	 */
	@ObjectField(type=FieldType.ENUM, view="templateView", weight=100)
	NewConversationTemplateVisibility visibility;
	
	/**
	 * Written into #heading as plain text.
	 */
	@ObjectField(type=FieldType.TEXT, view="form", weight=100)
	@Validator(type = ValidationType.REQUIRED)
	String pageHeading;
	
	/**
	 * Written into #content as raw HTML.
	 */
	@ObjectField(type = FieldType.TEXT_AREA, view = "form", renderer = FieldRenderer.RICH_EDITOR, weight=200)
	@Validator(type = ValidationType.REQUIRED)
	String pageContent;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public NewConversationTemplateVisibility getVisibility() {
		return visibility;
	}

	public void setVisibility(NewConversationTemplateVisibility visibility) {
		this.visibility = visibility;
	}

	public String getPageHeading() {
		return pageHeading;
	}

	public void setPageHeading(String pageHeading) {
		this.pageHeading = pageHeading;
	}

	public String getPageContent() {
		return pageContent;
	}

	public void setPageContent(String pageContent) {
		this.pageContent = pageContent;
	}

	/**
	 * There is no starter-defined subject.
	 */
	@Override
	public String getSubject() {
		return null;
	}
}
