/*
 * Makes conversations directly through ConversationService as the system, then acts on them over
 * HTTP and reads the results back from storage. Both tests create conversations in the Incoming
 * queue from the first starter the database lists, with admin as requestor. The first test signs
 * in as admin and covers the status stylesheet, close, inactivate, comment deletion and the
 * redirect away from the update page. The second reads the review page with no sign-in and checks
 * how the stored comment is rendered.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.status.StatusType;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * What an agent does from the conversation list: the status colours, closing and inactivating a
 * selection, deleting a comment; the conversation pages themselves are refused while unlicensed.
 */
@ProgramTest
class ConversationActionsTest {

	@LocalServerPort
	int port;

	@Autowired
	ConversationService conversations;

	@Autowired
	QueueService queues;

	/**
	 * The raw starter store; the tests take whichever starter list returns first, so at least one
	 * must exist.
	 */
	@Autowired
	TenantAwareObjectDatabase<ConversationStarter> starters;

	@Autowired
	TenantAwareObjectDatabase<Comment> comments;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@Test
	void agentClosesAndInactivatesConversationsAndDeletesAComment() throws Exception {
		Templates.store();
		var admin = users.getUser("admin");
		var starter = starters.list(ConversationStarter.class).iterator().next();
		// asSystem runs the creation under system permissions. The later count of zero after a
		// single delete shows each conversation starts with exactly one comment.
		var first = permissions.asSystem(() -> conversations.createConversation(starter, queues.getQueueByName("Incoming"), null, admin,
				CommentSource.SYSTEM, "Screen flickers", "<p>It flickers.</p>", "", "", "", true));
		var second = permissions.asSystem(() -> conversations.createConversation(starter, queues.getQueueByName("Incoming"), null, admin,
				CommentSource.SYSTEM, "Fan noise", "<p>It hums.</p>", "", "", "", true));

		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The conversation stylesheet is fetched and checked for the follow-up status selector.
		assertTrue(browser.get("/app/api/conversations/css").body().contains(".status-follow-up {"));

		// Each action takes the uuid as a form field and answers JSON with success true. The
		// stored status type is then read back to confirm the change.
		assertTrue(browser.post("/app/api/conversations/close", "uuid", first.getUuid()).body().contains("\"success\":true"));
		assertEquals(StatusType.Closed, conversations.getObjectByUUID(first.getUuid()).getStatus().getType());
		assertTrue(browser.post("/app/api/conversations/inactivate", "uuid", second.getUuid()).body().contains("\"success\":true"));
		assertEquals(StatusType.Inactive, conversations.getObjectByUUID(second.getUuid()).getStatus().getType());

		// The only comment on the second conversation is found by the conversation uuid and
		// deleted.
		var comment = comments.list(Comment.class, SearchField.eq("conversation.uuid", second.getUuid())).iterator().next();
		assertTrue(browser.delete("/app/api/comment/delete/" + comment.getUuid()).body().contains("\"success\":true"));
		assertEquals(0, comments.count(Comment.class, SearchField.eq("conversation.uuid", second.getUuid())));

		// Unlike the API calls above, the update page answers a signed-in admin with a redirect to
		// the dashboard.
		var page = browser.get("/app/ui/conversation-update/" + first.getUuid());
		assertEquals(302, page.statusCode());
		assertTrue(page.headers().firstValue("Location").orElse("").endsWith("/app/ui/dashboard"));
	}

	@Test
	void theReviewPageShowsThePublicCommentsWithWhoWroteThem() throws Exception {
		Templates.store();
		var admin = users.getUser("admin");
		var starter = starters.list(ConversationStarter.class).iterator().next();
		// The body carries a script element after the paragraph so the page can be checked for
		// leaving it out.
		var conversation = permissions.asSystem(() -> conversations.createConversation(starter, queues.getQueueByName("Incoming"), null, admin,
				CommentSource.SYSTEM, "Printer jam", "<p>Paper stuck.</p><script>alert(1)</script>", "", "", "", true));

		// Fetched by a browser that never signs in, and it still answers 200.
		var page = new Browser(port).get("/app/ui/conversation-review/" + conversation.getUuid());
		assertEquals(200, page.statusCode(), page.body());
		// The comment is credited by the author's display name followed by "said:". The paragraph
		// survives while the script content does not appear.
		assertTrue(page.body().contains(admin.getDisplayName() + " said:") && page.body().contains("<p>Paper stuck.</p>"), page.body());
		assertTrue(!page.body().contains("alert(1)"), page.body());
	}
}
