/*
 * Conversation starter type for imported conversations. It is declared as an object definition in
 * the conversationStarters bundle, is not creatable, has its template view weighted 9999 and
 * returns no subject.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.plugins.conversations.starters.ConversationStarter;

@ObjectDefinition(
		resourceKey = ImportConversationStarter.RESOURCE_KEY,
		bundle = "conversationStarters",
		creatable = false
	)
@ObjectViewDefinition(
		value = "templateView",
		weight = 9999 
)
@GenerateEventTemplates
public class ImportConversationStarter extends ConversationStarter {

	private static final long serialVersionUID = -6494309554242694233L;

	/**
	 * One constant feeds both the ObjectDefinition annotation and getResourceKey, so the two
	 * cannot drift apart.
	 */
	public final static String RESOURCE_KEY = "importConversationStarter";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public String getSubject() {
		return null;
	}
}
