/*
 * Covers two ways into the new-conversation starter. The first signs in as admin and posts the
 * form fields to the upload endpoint. It then asks the new-conversation endpoint to turn them into
 * a conversation, which must redirect to the redirect value given with the form and store exactly
 * one conversation with the subject. The second creates a plain user and calls the page bean's
 * completion step as that user for a starter limited to moderators, expecting access to be
 * refused.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.conversation.NewConversationPage;
import com.elvevik.plugins.conversations.starters.conversation.NewConversationStarter;
import com.elvevik.plugins.conversations.starters.conversation.NewConversationTemplate;

import java.util.Comparator;

import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.ReflectionTestUtils;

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

	@Autowired
	PermissionService permissions;

	@Autowired
	NewConversationPage page;

	@Test
	void savedFormBecomesAConversation() throws Exception {
		Templates.store();
		var starter = starters.list(ConversationStarter.class).iterator().next();
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The same browser must make both requests; the form fields and the redirect target posted
		// here are read back by the GET below.
		var saved = browser.post("/upload/automation/" + NewConversationTemplate.RESOURCE_KEY, "starter", starter.getUuid(),
				"redirect", "/app/ui/conversations", "subject", "Screen stays dark", "message", "<p>It stays dark.</p>");
		assertEquals(200, saved.statusCode(), saved.body());

		var created = browser.get("/app/api/conversations/new/" + NewConversationTemplate.RESOURCE_KEY);
		assertEquals(302, created.statusCode(), created.body());
		assertTrue(created.headers().firstValue("Location").orElse("").endsWith("/app/ui/conversations"));
		assertEquals(1, stored.count(Conversation.class, SearchField.eq("subject", "Screen stays dark")));
	}

	@Test
	void moderatorsStarterIsRefusedToAPlainUser() throws Exception {
		// Picks the user database with the smallest weight to hold the new user.
		var local = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		var olav = permissions.asSystem(() -> local.createUser("olav", "Olav", "olav@fjord.example", "Secret-123!".toCharArray(), false));
		var starter = starters.list(NewConversationStarter.class, SearchField.eq("visibility", "MODERATORS")).iterator().next();
		// The private uuid field names the starter for the page bean, so it is set by reflection
		// before the private documentComplete method is invoked with an empty document.
		ReflectionTestUtils.setField(page, "uuid", starter.getUuid());
		assertThrows(AccessDeniedException.class,
				() -> permissions.as(olav, () -> ReflectionTestUtils.invokeMethod(page, "documentComplete", new Document(""))));
	}
}
