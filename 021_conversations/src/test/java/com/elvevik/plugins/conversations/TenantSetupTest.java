/*
 * Creates a fresh tenant, checks its seeded helpdesk data from inside that tenant, and deletes the
 * tenant in a finally block so it does not outlive a failed assertion.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.conversations.topics.Category;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.status.Status;

import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A new tenant gets the helpdesk's seeds: the Incoming queue with a status of each type, the
 * Unclassified topic, the Uncategorised category and the default conversation template.
 */
@ProgramTest
class TenantSetupTest {

	@Autowired
	TenantService tenants;

	@Autowired
	QueueService queues;

	@Autowired
	TenantAwareObjectDatabase<Status> statuses;

	@Autowired
	TenantAwareObjectDatabase<Category> categories;

	@Autowired
	TenantAwareObjectDatabase<ConversationStarter> starters;

	@Test
	void newTenantIsSeeded() throws Exception {
		var tenant = tenants.createTenant("Helpdesk seeds", "seeds.example.com", null);
		try {
			tenants.executeAs(tenant, () -> {
				var queue = queues.getQueueByName("Incoming");
				// Type names are sorted so the check does not depend on the order the queue
				// returns its statuses; with the count of 6 below, it means one status per type
				// and no others in the tenant.
				assertEquals("[Closed, Closing, FollowUp, Inactive, New, Open]",
						queue.getStatuses().stream().map(s -> s.getType().name()).sorted().toList().toString());
				assertEquals(6, statuses.count(Status.class));
				assertEquals("Unclassified", queues.getUnclassifiedType().getName());
				// Only the first category is checked, so further categories would not fail this
				// test.
				assertEquals("Uncategorised", categories.list(Category.class).iterator().next().getName());
				assertEquals("Default Conversation",
						StreamSupport.stream(starters.list(ConversationStarter.class).spliterator(), false).findFirst().get().getName());
				return null;
			});
		} finally {
			tenants.deleteTenant(tenant);
		}
	}
}
