/*
 * Contract for creating, scheduling and advancing automated message jobs. Rules start jobs,
 * processJob sends their messages one at a time, and processNewContact disables jobs when a user
 * responds.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.starters.ConversationStarter;

import java.util.Collection;

public interface AutomatedMessageService extends AbstractUUIDObjectService<AutomatedMessageJob> {

	/**
	 * Returns jobs whose delivery date is already past, ready to be handed to processJob one at a
	 * time.
	 */
	Collection<AutomatedMessageJob> getPendingJobs();

	void processJob(AutomatedMessageJob job);

	/**
	 * Both overloads ignore a null responder and only disable jobs that have stopOnResponse set.
	 */
	void processNewContact(Queue queue, User requestor);

	void processNewContact(ConversationStarter starter, User requestor);
	
	void processRules(ConversationStarter starter, User requestor);

	void startJob(AutomatedMessageRule automatedMessageRule, Queue queue, User requestor, Conversation conversation);

	void startJob(AutomatedMessageRule automatedMessageRule, Queue queue, Collection<User> users, Conversation conversation);

	void startJob(AutomatedMessageRule rule, Queue queue, User user, ConversationStarter starter, Conversation conversation);

	void processRules(Conversation conversation, User requestor);
}
