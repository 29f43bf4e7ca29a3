/*
 * Describes a knowledge-base entry stored under "kbEntries". Each entry has a status that defaults
 * to DRAFT, a reference to a topic, and HTML content edited through a rich editor. The table shows
 * name, status and topic, and the menu item appears only for users who have kbEntries.read.
 */
package com.elvevik.plugins.conversations.kb;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.conversations.topics.Topic;

@ObjectDefinition(resourceKey = KBEntry.RESOURCE_KEY)
@TableView(defaultColumns = { "name", "status", "topic" })
@PageMenu(i18n = "kbEntries.names", 
	parent = "396aa758-214e-4398-9bc3-8cec29a478f9",
	icon = "fa-book-open",
	weight = 9999,
	withPermission = "kbEntries.read")
public class KBEntry extends NamedUUIDEntity {
	
	private static final long serialVersionUID = -5975982648133723303L;
	
	public static final String RESOURCE_KEY = "kbEntries";
	
	// The default "DRAFT" must match a KBEntryStatus constant name exactly.
	@ObjectField(type = FieldType.ENUM, defaultValue = "DRAFT")
	KBEntryStatus status;
	
	// The references value names the "topics" resource that this field points to.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "topics")
	Topic topic;
	
	@ObjectField(type = FieldType.TEXT_AREA, renderer = FieldRenderer.RICH_EDITOR)
	String htmlContent;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public KBEntryStatus getStatus() {
		return status;
	}

	public void setStatus(KBEntryStatus status) {
		this.status = status;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}
}
