/*
 * Configuration that turns matching events into automated message jobs. The service lists only
 * enabled rules and matches them either by conversation starter uuid or by the queue of a newly
 * created conversation. When a rule matches, startJob copies its enabled messages, sorted by send
 * day, into a new AutomatedMessageJob. The rule's interrupt queues and posting flag carry over to
 * the job, and a non-empty set of interrupt queues also makes the job stop when the user responds.
 * The rule is listed under the same menu bundle as the jobs, with views for matching, interruption
 * and messages.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.starters.forms.AutomatedMessage;

import java.util.Collection;

@ObjectDefinition(resourceKey = "automatedMessageRule", type = ObjectType.COLLECTION, bundle = "automatedMessageJob")
@ObjectViews({
	@ObjectViewDefinition(value = "rules", weight = 0),
	@ObjectViewDefinition(value = "interupt", weight = 1000),
	@ObjectViewDefinition(value = "messages", weight = 9999),
})
@PageMenu(
		bundle = "automatedMessageJob",
		i18n = "automatedMessageRule.names",
		icon = "fa-message-bot",
		parent = "396aa758-214e-4398-9bc3-8cec29a478f9",
		weight = 9998, withPermission = "automatedMessageRule.read")
@TableView(defaultColumns = { "name", "matchQueues", "matchStarters" } )
public class AutomatedMessageRule extends NamedUUIDEntity {

	private static final long serialVersionUID = -4271178512932917561L;
	
	public static final String RESOURCE_KEY = "automatedMessageRule";

	// Only rules with this set to true are listed by the service's rule queries.
	@ObjectField(type = FieldType.BOOL)
	Boolean enabled;
	
	// Matched against a starter's uuid in both processRules overloads that take a starter or a
	// conversation.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "conversationStarters", view = "rules", weight = 0)
	Collection<Queue> matchStarters;
	
	// Matched against the queue of each newly created conversation by the startup listener in the
	// service.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "queues", view = "rules", weight = 100)
	Collection<Queue> matchQueues;
	
	// Copied to each job's additionalQueues. A non-empty collection turns on stopOnResponse for
	// the job.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "queues", view = "interupt", weight = 0)
	Collection<Queue> interuptQueues;
	
	// Copied as is onto each job started from this rule, where it selects conversation posting
	// over email.
	@ObjectField(type = FieldType.BOOL, view = "messages", defaultValue = "false" )
	Boolean postToConversation;
	
	// startJob keeps only the enabled messages and sorts them by ascending send day; if none are
	// enabled, no job is created.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, view = "messages")
	Collection<AutomatedMessage> messages;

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

	public Collection<Queue> getMatchQueues() {
		return matchQueues;
	}

	public void setMatchQueues(Collection<Queue> matchQueues) {
		this.matchQueues = matchQueues;
	}

	public Collection<Queue> getInteruptQueues() {
		return interuptQueues;
	}

	public void setInteruptQueues(Collection<Queue> interuptQueues) {
		this.interuptQueues = interuptQueues;
	}

	public Collection<AutomatedMessage> getMessages() {
		return messages;
	}

	public void setMessages(Collection<AutomatedMessage> jobs) {
		this.messages = jobs;
	}

	public Boolean getPostToConversation() {
		return postToConversation;
	}

	public void setPostToConversation(Boolean postToTickets) {
		this.postToConversation = postToTickets;
	}


	public Collection<Queue> getMatchStarters() {
		return matchStarters;
	}

	public void setMatchStarters(Collection<Queue> matchStarters) {
		this.matchStarters = matchStarters;
	}
	
}
