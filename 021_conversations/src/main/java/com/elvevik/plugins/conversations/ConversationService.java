/*
 * Declares the conversation service contract, on top of inherited UUID object operations and
 * dynamic columns. It covers creating, closing, inactivating and re-queuing conversations, comment
 * lookup and saving, moderator checks, status lookups and AI helpers. Callers in this package
 * reach it through autowiring or App.bean. MessageProcessingDailyJob drives the three process
 * methods, LoopMessageBlocker uses the helpdesk addresses, and ConversationUtils reads the public
 * comments.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.conversation.NewConversationTemplate;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.plugins.conversations.topics.Topic;

import java.util.Collection;
import java.util.List;

public interface ConversationService extends AbstractUUIDObjectService<Conversation>, DynamicColumnService {

	void closeTicketAutomatically(Conversation conversation);
	
	Collection<Conversation> getInactiveConversations();
	
	void closeConversations(Conversation inactiveConversation);
	
	Collection<Conversation> getConversationsByRequestor(User currentUser);
	
	void changeQueue(Conversation conversation, Queue queue);

	Conversation conversation(Long id);
	
	Comment getFirstEmailComment(Conversation conversation, User responder);
	
	Comment getLastEmailComment(Conversation conversation, User responder);
	
	void notifyNewParticipants(List<User> users, Conversation conversation);
	
	void saveComment(Comment comment);

	Collection<Conversation> getClosingConversations();

	/**
	 * Full creation overload: carries the original, language and translated variants of the
	 * message plus a processed flag. The varargs attachments may be left out entirely.
	 */
	Conversation createConversation(ConversationStarter starter, Queue queue, Topic topic, User responder,
			CommentSource source, String subject, String message, String originalMessage, String lang, String translated,
			boolean processed, FileAttachment... attachments);

	/**
	 * MessageProcessingDailyJob calls this after processClosingConversations and before
	 * processPendingConversations.
	 */
	void processFollowupConversations();
	void processClosingConversations();
	
	void createConversation(NewConversationTemplate conversation);

	void summarise(String emailAddress);

	/**
	 * LoopMessageBlocker returns this collection directly as its blocked addresses.
	 */
	Collection<String> generateHelpdeskEmailAddresses();

	/**
	 * Shorter creation overload, with no message body, language or attachments.
	 */
	Conversation createConversation(ConversationStarter starter, Queue queue, Topic topic, User user,
			CommentSource source, String subject);

	/**
	 * Overload that takes the user to check explicitly; the one-argument form below takes no user.
	 */
	boolean isModerator(Conversation conversation, User currentUser);

	Status getFirstOpenStatus(Conversation conversation);

	boolean isModerator(Conversation conversation);

	Iterable<Conversation> getAssignedOrNewConversations(User user);

	void inactivateConversation(Conversation conversation);

	void processPendingConversations();

	/**
	 * ConversationUtils.generateContent iterates over this result and skips suggested comments.
	 */
	Collection<Comment> getPublicComments(Conversation entity);

	Comment getLastComment(Conversation conversation);

	Status getFirstClosingStatus(Conversation conversation);

	Status getFirstPendingStatus(Conversation conversation);

	void suggestResponse(String systemMessage);

	void updateAIContext(String uuid, String type, String subject, String content);

}
