/*
 * Exercises the AI actions on conversations over HTTP as the admin: summarise, suggest and adding
 * knowledge to a queue. It also checks the category given when a conversation is created. The
 * provider comes from the elvevik.ai.provider system property, set once before the class and
 * cleared after it. The second test switches the property to openai and restores it in finally.
 * Each test makes admin the Incoming queue's agent user and sets it back to null in finally, so
 * the shared queue is left as it was found.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.ai.AIStandIns;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.email.MailCatcher;

import java.util.Comparator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The agent's AI help on a conversation, answered by the AI stand-in: a summary, a suggested reply
 * kept as a private suggestion, and knowledge the agent adds to the queue's contexts.
 */
@ProgramTest
class HelpdeskAITest {

	@RegisterExtension
	static AIStandIns standIns = new AIStandIns();

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@LocalServerPort
	int port;

	@Autowired
	ConversationService conversations;

	@Autowired
	QueueService queues;

	@Autowired
	TenantAwareObjectDatabase<ConversationStarter> starters;

	@Autowired
	TenantAwareObjectDatabase<Comment> comments;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@BeforeAll
	static void chooseProvider() {
		System.setProperty("elvevik.ai.provider", "anthropic");
	}

	@AfterAll
	static void clearProvider() {
		System.clearProperty("elvevik.ai.provider");
	}

	@Test
	void agentSummarisesGetsASuggestedReplyAndAddsKnowledge() throws Exception {
		Templates.store();
		var admin = users.getUser("admin");
		var starter = starters.list(ConversationStarter.class).iterator().next();
		var queue = queues.getQueueByName("Incoming");
		// The finally block reloads the queue instead of reusing this object, and clears the agent
		// even when the test fails.
		queue.setAgentUser(admin);
		queues.saveOrUpdate(queue);
		try {
			suggestAndAdd(admin, starter);
		} finally {
			queue = queues.getQueueByName("Incoming");
			queue.setAgentUser(null);
			queues.saveOrUpdate(queue);
		}
	}

	@Test
	void plainRequestIsClassifiedAndGetsASuggestedReply() throws Exception {
		// OpenAI's stand-in, offered the customer context's account functions, calls none of them
		// where the text gives none of their parameters.
		System.setProperty("elvevik.ai.provider", "openai");
		Templates.store();
		var admin = users.getUser("admin");
		var queue = queues.getQueueByName("Incoming");
		queue.setAgentUser(admin);
		queues.saveOrUpdate(queue);
		// Picks the user database with the lowest weight and creates the requestor there.
		var local = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		var requestor = permissions.asSystem(() -> local.createUser("petra", "Petra", "petra@fjord.example", "Secret-123!".toCharArray(), false));
		try {
			var conversation = permissions.asSystem(() -> conversations.createConversation(starters.list(ConversationStarter.class).iterator().next(),
					queues.getQueueByName("Incoming"), null, requestor, CommentSource.SYSTEM, "Printer", "<p>My printer jams.</p>", "", "", "", true));
			// The category is read back from storage; creating the conversation alone must have
			// set it.
			assertNotNull(conversations.getObjectByUUID(conversation.getUuid()).getCategory());
			var browser = new Browser(port);
			browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
			// The response is ignored; the suggestion is looked for among the stored comments
			// flagged suggested.
			browser.get("/app/api/conversations/suggest/" + conversation.getUuid());
			var suggested = new java.util.ArrayList<Comment>();
			comments.list(Comment.class, SearchField.eq("conversation.uuid", conversation.getUuid()), SearchField.eq("suggested", true))
					.forEach(suggested::add);
			assertEquals(1, suggested.size());
		} finally {
			// Restores the class-wide value rather than clearing it, since @AfterAll clears the
			// property once at the end.
			System.setProperty("elvevik.ai.provider", "anthropic");
			queue = queues.getQueueByName("Incoming");
			queue.setAgentUser(null);
			queues.saveOrUpdate(queue);
		}
	}

	/**
	 * Creates a conversation and then, over one signed-in browser, summarises it, asks for a
	 * suggestion and adds queue knowledge. The text includes confidence=3, the same number the
	 * suggestion's confidence is later asserted to be.
	 */
	private void suggestAndAdd(com.elvevik.api.user.User admin, ConversationStarter starter) throws Exception {
		var conversation = permissions.asSystem(() -> conversations.createConversation(starter, queues.getQueueByName("Incoming"), null,
				admin, CommentSource.SYSTEM, "VPN drops", "<p>The VPN drops hourly. confidence=3 uuid=unknown</p>", "", "", "", true));

		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// Summarise redirects back to the conversation's update page and stores a summary
		// containing the customer's sentence.
		var summarised = browser.get("/app/api/conversations/summarise/" + conversation.getUuid());
		assertTrue(summarised.headers().firstValue("Location").orElse("").endsWith("/app/ui/conversation-update/" + conversation.getUuid()));
		assertTrue(conversations.getObjectByUUID(conversation.getUuid()).getSummary().contains("The VPN drops hourly."));

		browser.get("/app/api/conversations/suggest/" + conversation.getUuid());
		var suggested = new java.util.ArrayList<Comment>();
		comments.list(Comment.class, SearchField.eq("conversation.uuid", conversation.getUuid()), SearchField.eq("suggested", true))
				.forEach(suggested::add);
		// Exactly one suggested comment must exist; it must be private and carry confidence 3.
		assertEquals(1, suggested.size());
		var suggestion = suggested.get(0);
		assertEquals(3, suggestion.getConfidence());
		assertTrue(suggestion.getPrivateComment());

		// type=queue sends the subject and content as knowledge. The JSON must report success, and
		// the reloaded queue's response contexts must hold the content.
		var added = browser.post("/app/api/conversations/updateAI/" + conversation.getUuid(), "type", "queue", "subject", "VPN",
				"content", "Restart the VPN client.");
		assertTrue(added.body().contains("\"success\":true"), added.body());
		assertTrue(queues.getQueueByName("Incoming").getResponseContexts().stream().anyMatch(c -> "Restart the VPN client.".equals(c.getData())));
	}
}
