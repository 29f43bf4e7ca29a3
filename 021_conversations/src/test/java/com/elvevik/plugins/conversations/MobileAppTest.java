/*
 * Creates one conversation directly through the service as the system, then acts as the mobile app
 * over HTTP. Each call after login carries the token the login endpoint returned, and a bad
 * password or an unknown token is answered with 403. The status list supplies the uuid of the Open
 * status, which the comment call sets, and the paged message list must then hold both the original
 * message and the reply.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.status.StatusType;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The mobile app signs in for a token, lists the conversations, reads a conversation's statuses and
 * messages and answers with a comment; without a valid token it is refused.
 */
@ProgramTest
class MobileAppTest {

	@LocalServerPort
	int port;

	@Autowired
	ConversationService conversations;

	@Autowired
	QueueService queues;

	@Autowired
	TenantAwareObjectDatabase<ConversationStarter> starters;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@Test
	void appSignsInListsReadsAndComments() throws Exception {
		Templates.store();
		var admin = users.getUser("admin");
		var starter = starters.list(ConversationStarter.class).iterator().next();
		// Runs under system permissions, with the first stored starter and the Incoming queue, so
		// creation does not depend on the caller's rights.
		var conversation = permissions.asSystem(() -> conversations.createConversation(starter, queues.getQueueByName("Incoming"), null,
				admin, CommentSource.SYSTEM, "Battery drains", "<p>It drains overnight.</p>", "", "", "", true));

		var app = new Browser(port);
		assertEquals(403, app.post("/app/api/conversations/mobile/login", "username", "admin", "password", "wrong").statusCode());
		assertEquals(403, app.post("/app/api/conversations/mobile/list", "token", "no-such-token").statusCode());
		var json = new ObjectMapper();
		var token = json.readTree(app.post("/app/api/conversations/mobile/login", "username", "admin", "password",
				ProgramTest.ADMIN_PASSWORD).body()).get("token").asText();

		var list = app.post("/app/api/conversations/mobile/list", "token", token).body();
		assertTrue(list.contains("Battery drains"), list);
		var statuses = json.readTree(app.post("/app/api/conversations/mobile/status", "token", token, "uuid", conversation.getUuid()).body());
		String open = null;
		// Keeps the uuid of the entry whose type is Open; if no entry matches, open stays null.
		for (var s : statuses) {
			if (StatusType.Open.name().equals(s.get("type").asText())) {
				open = s.get("uuid").asText();
			}
		}
		assertEquals(200, app.post("/app/api/conversations/mobile/comment", "token", token, "uuid", conversation.getUuid(), "text",
				"Replace the battery.", "status", open).statusCode());
		// A page from 0 with length 10 is wide enough for the two messages this conversation
		// holds.
		var messages = app.post("/app/api/conversations/mobile/messages", "token", token, "uuid", conversation.getUuid(), "start", "0",
				"length", "10").body();
		assertTrue(messages.contains("Replace the battery.") && messages.contains("It drains overnight."), messages);
	}
}
