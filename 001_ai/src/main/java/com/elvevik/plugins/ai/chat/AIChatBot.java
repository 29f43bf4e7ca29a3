/*
 * A persisted, named and assignable chat bot definition that holds its instructions, the knowledge
 * contexts it references and extra file attachments. The annotations declare how each field is
 * edited and which view it belongs to. They also set the name column shown in tables and add a
 * per-row action that opens /app/ui/ai-chat/{uuid} for that bot.
 */
package com.elvevik.plugins.ai.chat;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.ai.AIContext;

import java.util.Arrays;
import java.util.Collection;

@ObjectDefinition(resourceKey = AIChatBot.RESOURCE_KEY)
@TableView(defaultColumns = { "name" })
@TableAction(resourceKey = "startChat", bundle = AIChatBot.RESOURCE_KEY, icon = "fa-message", url = "/app/ui/ai-chat/{uuid}", target = TableAction.Target.ROW)
@PageMenu(i18n = "aiChatBot.names", parent = "23602f56-3310-4a0d-badb-a2e4874f3915", icon = "fa-message-bot", weight = 2, withPermission = "aiChatBot.read")
@GenerateEventTemplates
public class AIChatBot extends NamedAssignableUUIDEntity {

	private static final long serialVersionUID = 8805400922497783004L;
	
	public static final String RESOURCE_KEY = "aiChatBot";

	@ObjectField(type = FieldType.TEXT_AREA, view = "instructions")
	String instructions;

	// Each entry must be an object of the aiContext type.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "aiContext", view = "existingKnowledge")
	Collection<AIContext> contexts; 

	@ObjectField(type = FieldType.ATTACHMENT, view = "binaryAttachments")
	Collection<FileAttachment> additionalAttachments;

	public AIChatBot() {
	}
	
	public AIChatBot(String instructions, AIContext... contexts) {
		this.instructions = instructions;
		// Arrays.asList gives a fixed-size list backed by the varargs array, so contexts cannot be
		// added to or removed from it afterwards. Passing no contexts gives an empty list.
		this.contexts = Arrays.asList(contexts);
	}
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Collection<AIContext> getContexts() {
		return contexts;
	}

	public void setContexts(Collection<AIContext> contexts) {
		this.contexts = contexts;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	// Static shorthand for the instructions-and-contexts constructor, with the same fixed-size
	// contexts list.
	public static AIChatBot from(String instructions, AIContext... contexts) {
		return new AIChatBot(instructions, contexts);
	}
}
