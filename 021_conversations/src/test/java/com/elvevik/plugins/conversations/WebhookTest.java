/*
 * Saves webhook starters through the objects API as admin, then posts the caller's form from a
 * separate, signed-out browser. The first test checks the refusals in order: wrong secret gives
 * 401, unknown starter 404, and the right secret from an address outside the allow-list 403. A
 * final post then succeeds and mails the requestor with the stored template. The second test
 * deletes the stored new-ticket templates and expects the mail in the other subject and text
 * format.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.templates.MessageTemplate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A calling system starts a conversation through a webhook starter: only with the starter's secret,
 * and only from an address on its allow-list where it has one; the requestor is mailed its number.
 */
@ProgramTest
class WebhookTest {

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@LocalServerPort
	int port;

	@Autowired
	QueueService queues;

	@Autowired
	ConversationService conversations;

	@Autowired
	TenantAwareObjectDatabase<MessageTemplate> templates;

	@Test
	void webhookStartsAConversationWithTheSecretOnlyAndFromAnAllowedAddress() throws Exception {
		Templates.store();
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var queue = queues.getQueueByName("Incoming").getUuid();
		var open = starter(admin, queue, "[]");
		var elsewhere = starter(admin, queue, "[\"192.0.2.7\"]");

		var caller = new Browser(port);
		// Name and value pairs; index 9 holds the secret's value, so changing it swaps the wrong
		// secret for the right one without rebuilding the form.
		var form = new String[] { "emailAddress", "ola@example.com", "name", "Ola", "subject", "Order 55 missing", "message",
				"It never came.", "secret", "wrong" };
		assertEquals(401, caller.post("/app/api/conversations/webhook/" + open, form).statusCode());
		// An unknown starter gives 404 even with the wrong secret.
		assertEquals(404, caller.post("/app/api/conversations/webhook/not-a-starter", form).statusCode());
		form[9] = "s3cret";
		// The only allowed address for this starter is not the one the local caller posts from, so
		// the right secret alone is not enough.
		assertEquals(403, caller.post("/app/api/conversations/webhook/" + elsewhere, form).statusCode());
		// None of the refused posts may have created a conversation.
		assertEquals(0, conversations.countTable(SearchField.eq("subject", "Order 55 missing")));

		assertEquals(200, caller.post("/app/api/conversations/webhook/" + open, form).statusCode());
		var conversation = conversations.collection(SearchField.eq("subject", "Order 55 missing")).iterator().next();
		assertEquals("ola@example.com", conversation.getRequestor().getEmail());
		assertEquals("#" + conversation.getTicketId() + " Order 55 missing", smtp.to("ola@example.com").get(0).getSubject());
	}

	@Test
	void withNoTemplateStoredTheRequestorIsMailedFromTheShippedOne() throws Exception {
		for (var id : new String[] { ConversationServiceImpl.MESSAGE_REQUESTER_NEW_TICKET, ConversationServiceImpl.MESSAGE_QUEUE_NEW_TICKET }) {
			// Removes both stored new-ticket templates, if present, so the mail falls back: the
			// subject becomes "[#17] Parcel 12 late" for ticket 17 and the text names the opened
			// conversation.
			templates.searchObjects(MessageTemplate.class, SearchField.eq("uuid", id)).forEach(templates::delete);
		}
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var open = starter(admin, queues.getQueueByName("Incoming").getUuid(), "[]");

		assertEquals(200, new Browser(port).post("/app/api/conversations/webhook/" + open, "emailAddress", "per@example.com", "name", "Per",
				"subject", "Parcel 12 late", "message", "Where is it?", "secret", "s3cret").statusCode());
		var ticketId = conversations.collection(SearchField.eq("subject", "Parcel 12 late")).iterator().next().getTicketId();
		var mail = smtp.to("per@example.com").get(0);
		assertEquals("[#" + ticketId + "] Parcel 12 late", mail.getSubject());
		assertTrue(mail.getContent().toString().contains("opened conversation #" + ticketId + "."));
	}

	private static String starter(Browser admin, String queue, String addresses) throws Exception {
		var saved = admin.postJson("/app/api/objects/webhookConversationStarter", """
				{"name":"Shop","queue":{"uuid":"%s"},"secret":"s3cret","ipAddresses":%s}""".formatted(queue, addresses));
		assertEquals(200, saved.statusCode(), saved.body());
		// The uuid of the new starter is read from the resource object in the save response.
		return new ObjectMapper().readTree(saved.body()).get("resource").get("uuid").asText();
	}
}
