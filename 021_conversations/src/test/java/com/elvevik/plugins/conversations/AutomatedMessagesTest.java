/*
 * Stores templates, then saves an enabled rule that matches the Incoming queue and holds two
 * messages. It creates a conversation in that queue as system and finds the job the rule started
 * for it. It runs the automation job through the scheduler, polls until the job moves on to its
 * second message, then sends that message through the forwardJob endpoint. The rule is disabled in
 * finally so it does not start jobs for conversations made elsewhere.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.forms.AutomatedMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Automated messages: a rule matching the queue starts a job for each new conversation; the
 * scheduled job posts the first message when due, and an agent sends the next one now.
 */
@ProgramTest
class AutomatedMessagesTest {

	@LocalServerPort
	int port;

	@Autowired
	ConversationService conversations;

	@Autowired
	QueueService queues;

	@Autowired
	TenantAwareObjectDatabase<ConversationStarter> starters;

	@Autowired
	TenantAwareObjectDatabase<AutomatedMessageRule> rules;

	@Autowired
	TenantAwareObjectDatabase<AutomatedMessageJob> jobs;

	@Autowired
	TenantAwareObjectDatabase<Comment> comments;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@Autowired
	SchedulerService scheduler;

	@Autowired
	MessagingAutomationJob automationJob;

	@Test
	void ruleStartsAJobWhoseMessagesArePostedWhenDueAndOnDemand() throws Exception {
		Templates.store();
		var queue = queues.getQueueByName("Incoming");
		var rule = new AutomatedMessageRule();
		rule.setName("Welcome");
		rule.setEnabled(true);
		rule.setMatchQueues(List.of(queue));
		rule.setInteruptQueues(new ArrayList<>());
		rule.setPostToConversation(true);
		// The first message has sendDay 0 and the second sendDay 1, both at 0:00; after the first
		// is posted, the job's subject becomes the second one's.
		rule.setMessages(List.of(message(0, "Welcome aboard"), message(1, "How is it going?")));
		rules.saveOrUpdate(rule);
		try {
			var admin = users.getUser("admin");
			var starter = starters.list(ConversationStarter.class).iterator().next();
			var conversation = permissions.asSystem(() -> conversations.createConversation(starter, queue, null, admin,
					CommentSource.SYSTEM, "New account", "<p>Signed up.</p>", "", "", "", true));
			// The first job stored for this conversation's uuid is taken as the one the rule
			// started.
			var job = jobs.list(AutomatedMessageJob.class, SearchField.eq("conversation.uuid", conversation.getUuid())).iterator().next();

			scheduler.runNow(automationJob);
			// the job moves on to its next message just after the comment is posted
			for (int i = 0; i < 40 && !"How is it going?".equals(jobs.get(job.getUuid(), AutomatedMessageJob.class).getSubject()); i++) {
				Thread.sleep(250);
			}
			assertTrue(commentsOf(conversation).contains("Welcome aboard"));
			assertEquals("How is it going?", jobs.get(job.getUuid(), AutomatedMessageJob.class).getSubject());

			var browser = new Browser(port);
			browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
			// forwardJob sends the job's current message now and redirects to the job search page,
			// whose path is checked in the Location header.
			var sent = browser.get("/app/api/messages/forwardJob/" + job.getUuid());
			assertTrue(sent.headers().firstValue("Location").orElse("").endsWith("/app/ui/search/automatedMessageJob"), sent.body());
			assertTrue(commentsOf(conversation).contains("How is it going?"));
		} finally {
			// Disabling rather than deleting, in finally, stops the rule from matching later
			// conversations whether the test passed or not.
			rule.setEnabled(false);
			rules.saveOrUpdate(rule);
		}
	}

	/**
	 * Builds an enabled message due at 0:00 on the given day and not limited to business days.
	 */
	private static AutomatedMessage message(int day, String text) {
		var message = new AutomatedMessage();
		message.setSubject(text);
		message.setHtmlText("<p>" + text + "</p>");
		message.setEnabled(true);
		message.setSendDay(day);
		message.setSendTime("0:00");
		message.setOnlyBusinessDay(false);
		return message;
	}

	/**
	 * Joins the HTML text of every comment on the conversation, one per line, so that contains can
	 * look for a message.
	 */
	private String commentsOf(Conversation conversation) {
		var text = new StringBuilder();
		for (var c : comments.list(Comment.class, SearchField.eq("conversation.uuid", conversation.getUuid()))) {
			text.append(c.getHtmlText()).append('\n');
		}
		return text.toString();
	}
}
