package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.conversation.NewConversationTemplate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * A signed-in user's new-conversation form, saved part-way in the session, becomes a conversation.
 */
@ProgramTest
class NewConversationTest {

	@LocalServerPort
	int port;

	@Autowired
	QueueService queues;

	@Autowired
	TenantAwareObjectDatabase<ConversationStarter> starters;

	@Autowired
	TenantAwareObjectDatabase<Conversation> stored;

	@Test
	void savedFormBecomesAConversation() throws Exception {
		Templates.store();
		var starter = starters.list(ConversationStarter.class).iterator().next();
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.post("/upload/automation/" + NewConversationTemplate.RESOURCE_KEY, "starter", starter.getUuid(),
				"redirect", "/app/ui/conversations", "subject", "Screen stays dark", "message", "<p>It stays dark.</p>");
		assertEquals(200, saved.statusCode(), saved.body());

		var created = browser.get("/app/api/conversations/new/" + NewConversationTemplate.RESOURCE_KEY);
		assertEquals(302, created.statusCode(), created.body());
		assertTrue(created.headers().firstValue("Location").orElse("").endsWith("/app/ui/conversations"));
		assertEquals(1, stored.count(Conversation.class, SearchField.eq("subject", "Screen stays dark")));
	}
}
