/*
 * Prepares the target of an import: the Incoming queue, its Open status and the Unclassified topic
 * get migration ids 501, 502 and 503, and a CRM account is saved with the requestor's e-mail.
 * Posting the import JSON as admin must then give a conversation linked to those three objects and
 * to that account. The ids in the JSON are therefore resolved through the migration ids rather
 * than through uuids.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.plugins.conversations.status.StatusType;
import com.elvevik.plugins.conversations.topics.Topic;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Ticket import: a ticket of the old helpdesk, posted to the objects API, becomes a conversation in
 * the queue, status and topic carrying its old ids, requested by the account with its e-mail.
 */
@ProgramTest
class TicketImportTest {

	@LocalServerPort
	int port;

	@Autowired
	ConversationService conversations;

	@Autowired
	QueueService queues;

	@Autowired
	TenantAwareObjectDatabase<Status> statuses;

	@Autowired
	TenantAwareObjectDatabase<Topic> topics;

	@Autowired
	CRMUserDatabase accounts;

	@Test
	void importedTicketBecomesAConversation() throws Exception {
		var queue = queues.getQueueByName("Incoming");
		// Each migration id set here must equal the matching queueId, statusId or typeId in the
		// JSON below; typeId 503 maps to the topic.
		queue.setMigrationId(501);
		queues.saveOrUpdate(queue);
		var open = queues.getQueueStatus(queue, StatusType.Open);
		open.setMigrationId(502);
		statuses.saveOrUpdate(open);
		var topic = topics.get(Topic.class, SearchField.eq("name", "Unclassified"));
		topic.setMigrationId(503);
		topics.saveOrUpdate(topic);
		var requestor = new CRMUser();
		requestor.setUsername("lars@import.example");
		requestor.setName("Lars");
		requestor.setEmail("lars@import.example");
		requestor.setEnabled(true);
		// Saved before the import so the import can match requestorEmail to an existing account.
		accounts.updateUser(requestor);

		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/ticketImport", """
				{"resourceId":4711,"subject":"Old printer ticket","priority":1,"queueId":501,"statusId":502,"typeId":503,
				"requestorEmail":"lars@import.example","requestorName":"Lars"}""");
		assertEquals(200, saved.statusCode(), saved.body());

		// Only the first conversation with the subject is read, so the subject must be unique.
		var conversation = conversations.collection(SearchField.eq("subject", "Old printer ticket")).iterator().next();
		assertEquals(queue.getUuid(), conversation.getQueue().getUuid());
		assertEquals(open.getUuid(), conversation.getStatus().getUuid());
		assertEquals(topic.getUuid(), conversation.getTopic().getUuid());
		assertEquals("lars@import.example", conversation.getRequestor().getEmail());
	}
}
