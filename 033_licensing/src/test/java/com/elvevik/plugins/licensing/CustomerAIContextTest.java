/*
 * Checks that the customer purchase context built for the AI names the customer's account, its
 * order and the licence's download link. It also checks that a suggested reply, produced through
 * the registered AI extension, calls the account functions the context offers and saves their
 * changes. The product, customer, order and account come from LicenseServerTest's helpers. The
 * test stores templates for the new-ticket and new-comment messages and makes the admin the
 * Incoming queue's agent until the finally block. It then opens a conversation tied to the
 * customer and asks the suggest endpoint for a reply.
 */
package com.elvevik.plugins.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.ai.AI;
import com.elvevik.plugins.ai.AIStandIns;
import com.elvevik.plugins.conversations.Comment;
import com.elvevik.plugins.conversations.CommentSource;
import com.elvevik.plugins.conversations.Conversation;
import com.elvevik.plugins.conversations.ConversationService;
import com.elvevik.plugins.conversations.ConversationServiceImpl;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.licensing.conversations.CustomerPurchaseAIContext;
import com.elvevik.plugins.licensing.products.NewInstancePolicy;
import com.elvevik.plugins.templates.MessageTemplate;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;

/**
 * The customer's purchases as context for the helpdesk's AI, answered by the AI stand-in: the
 * context lists the customer's licences, and the functions it offers change the customer's account.
 */
@ProgramTest
class CustomerAIContextTest {

	/**
	 * Static, so the AI extension is registered once for the class and answers every AI call the
	 * program makes during the test.
	 */
	@RegisterExtension
	static AIStandIns standIns = new AIStandIns();

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@LocalServerPort
	int port;

	@Autowired
	ApplicationContext context;

	@Autowired
	ConversationService conversations;

	@Autowired
	QueueService queues;

	@Autowired
	TenantAwareObjectDatabase<ConversationStarter> starters;

	@Autowired
	TenantAwareObjectDatabase<Conversation> conversationObjects;

	@Autowired
	TenantAwareObjectDatabase<Comment> comments;

	@Autowired
	TenantAwareObjectDatabase<MessageTemplate> templates;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@Autowired
	CustomerService customerService;

	@Autowired
	CustomerPurchaseAIContext customerContext;

	@BeforeAll
	static void chooseProvider() {
		// Set before any test so the program picks this AI provider when the suggestion is made;
		// cleared after all tests so the property does not reach later test classes in the same
		// JVM.
		System.setProperty("elvevik.ai.provider", "anthropic");
	}

	@AfterAll
	static void clearProvider() {
		System.clearProperty("elvevik.ai.provider");
	}

	@Test
	void theSuggestedReplyKnowsTheCustomersLicencesAndCanChangeItsAccount() throws Exception {
		// The licence server test's own set-up makes the product, the customer and its order.
		var shop = new LicenseServerTest();
		// An instance made with new has no injected fields; autowiring it from the application
		// context fills its services, so its helper methods and licenseService work here.
		context.getAutowireCapableBeanFactory().autowireBean(shop);
		var p = shop.product(NewInstancePolicy.DO_NOTHING);
		var customer = shop.customer();
		var order = shop.completedOrder(p.product(), customer);
		var license = shop.licenseService.getLicensesForOrder(order).iterator().next();
		var user = shop.account(customer, "Carla Customer");

		// What the AI is told of the customer: its account, its order and the licence's link.
		var text = customerContext.getCustomerContext(customer, user).getData();
		// Building the context can leave entries in these shared function lists; emptying them
		// keeps them from reaching the suggestion request below.
		AI.automaticFunctions.get().clear();
		AI.responseFunctions.get().clear();
		assertTrue(text.contains("The customers UUID is " + customer.getUuid()), text);
		assertTrue(text.contains("The user Carla Customer with email address " + user.getEmail()), text);
		assertTrue(text.contains("Order reference " + order.getName()), text);
		assertTrue(text.contains("/app/api/download/license/" + license.getUuid()), text);

		// Stores a minimal template under each message id the conversation service uses when a
		// ticket or comment is created, so the mails sent on creating the conversation can be
		// rendered.
		for (var id : new String[] { ConversationServiceImpl.MESSAGE_REQUESTER_NEW_TICKET, ConversationServiceImpl.MESSAGE_QUEUE_NEW_TICKET,
				ConversationServiceImpl.MESSAGE_REQUESTER_NEW_COMMENT, ConversationServiceImpl.MESSAGE_QUEUE_NEW_COMMENT }) {
			var template = new MessageTemplate();
			template.setUuid(id);
			template.setSubject("#${ticketId} ${ticketSubject}");
			template.setHtmlText("${ticketSubject}");
			templates.saveOrUpdate(template);
		}
		var admin = users.getUser("admin");
		var queue = queues.getQueueByName("Incoming");
		// The admin becomes the queue's agent for the suggestion; the queue is shared, so the
		// finally block resets the agent to null whatever the outcome.
		queue.setAgentUser(admin);
		queues.saveOrUpdate(queue);
		try {
			// The customer's message names the changes as the AI stand-in reads them; the stand-in
			// calls each function the context offers once.
			var conversation = permissions.asSystem(() -> conversations.createConversation(
					starters.list(ConversationStarter.class).iterator().next(), queues.getQueueByName("Incoming"), null, user,
					CommentSource.SYSTEM, "We moved", "<p>Please update us. uuid=" + customer.getUuid() + " name=Newco line1=Newroad zip=NW1"
							+ " country=GB emailAddress=" + user.getEmail() + " confidence=3 Thanks.</p>", "", "", "", true));
			// The conversation is created without a customer, so it is reloaded and given one; the
			// suggestion then has a customer to build its context from.
			var withCustomer = conversations.getObjectByUUID(conversation.getUuid());
			withCustomer.setCustomer(customer);
			conversationObjects.saveOrUpdate(withCustomer);

			var browser = new Browser(port);
			browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
			// The suggestion is not read from the response: it is stored as a comment flagged
			// suggested, so the test finds it by conversation and flag and expects exactly one.
			browser.get("/app/api/conversations/suggest/" + conversation.getUuid());
			var suggested = new ArrayList<Comment>();
			comments.list(Comment.class, SearchField.eq("conversation.uuid", conversation.getUuid()), SearchField.eq("suggested", true))
					.forEach(suggested::add);
			assertEquals(1, suggested.size());
			var reply = suggested.get(0).getHtmlText();
			// Each function ran (the history the AI reads hides e-mail addresses, so the account's
			// address given to the two user functions is not found).
			for (var done : new String[] { "Customer address updated successfully", "Customer name updated successfully",
					"addUserToCustomerAccount returned", "removeUserFromCustomerAccount returned" }) {
				assertTrue(reply.contains(done), reply);
			}
			// Reloaded from the service to see what the functions saved: the name and the billing
			// address's first line and postcode all come from the values in the customer's
			// message.
			var changed = customerService.getObjectByUUID(customer.getUuid());
			assertEquals("Newco", changed.getName());
			var address = changed.getAddress(CustomerAddressType.Billing);
			assertEquals("Newroad", address.getLine1());
			assertEquals("NW1", address.getZip());
		} finally {
			queue = queues.getQueueByName("Incoming");
			queue.setAgentUser(null);
			queues.saveOrUpdate(queue);
		}
	}
}
