/*
 * Covers the background and helper jobs through direct service calls, HTTP through Browser, and
 * calls through RequestFilter with a mock session. The two conversation helpers create
 * conversations as the system in the Incoming queue on the first stored starter, with admin or a
 * given user as requestor. The daily-job test writes past dates straight into the stored
 * conversations, starts the job through the scheduler and polls with waitFor for the results. The
 * requestor-page test builds its Session by hand, so the page lists what that user may see without
 * signing in.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.status.StatusType;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.EmailNotificationService;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.email.RecipientHolder;

import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The helpdesk's background and helper jobs: the loop blocker, the daily processing job, linking a
 * user and customer to a conversation, the user pickers, and the requestor's conversations page
 * (refused while unlicensed; what it lists is read behind it, as the page reads it).
 */
@ProgramTest
class HelpdeskJobsTest {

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

	/**
	 * The same conversations ConversationService reads, but written through the raw database,
	 * which the daily-job test uses to set dates directly.
	 */
	@Autowired
	TenantAwareObjectDatabase<Conversation> stored;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@Autowired
	SchedulerService scheduler;

	@Autowired
	MessageProcessingDailyJob dailyJob;

	@Autowired
	EmailNotificationService mail;

	@Autowired
	CustomerService customers;

	@Autowired
	CRMUserDatabase accounts;

	@Autowired
	RequestFilter requestFilter;

	@Autowired
	TenantService tenants;

	@Autowired
	TemplateService templates;

	@Autowired
	UserConversationsPage userConversations;

	@Test
	void mailToAHelpdeskAddressIsBlocked() throws Exception {
		var queue = queues.getQueueByName("Incoming");
		// With the queue using this address, one mail sent to both recipients must reach only the
		// other one.
		queue.setEmailAddress("loop@helpdesk.example");
		queues.saveOrUpdate(queue);
		try {
			mail.sendEmail("Hello", "Hello", new RecipientHolder[] { new RecipientHolder("Loop", "loop@helpdesk.example"),
					new RecipientHolder("Ola", "ola@example.com") }, false);
			assertEquals(1, smtp.to("ola@example.com").size());
			assertEquals(0, smtp.to("loop@helpdesk.example").size());
		} finally {
			// Cleared in finally so the address does not stay on the shared Incoming queue.
			queue.setEmailAddress(null);
			queues.saveOrUpdate(queue);
		}
	}

	@Test
	void dailyJobReopensDueFollowUpsAndClosesDueClosings() throws Exception {
		Templates.store();
		var queue = queues.getQueueByName("Incoming");
		// One day back, so both dates are already due when the job runs.
		var yesterday = DateUtils.addDays(new java.util.Date(), -1);
		var followUp = conversation("Call back");
		// The status is set through the service first; each conversation is reloaded below before
		// its date is written through the raw database.
		followUp.setStatus(queues.getQueueStatus(queue, StatusType.FollowUp));
		conversations.saveOrUpdate(followUp);
		var closing = conversation("Done soon");
		closing.setStatus(queues.getQueueStatus(queue, StatusType.Closing));
		conversations.saveOrUpdate(closing);
		// as if their dates had passed
		followUp = conversations.getObjectByUUID(followUp.getUuid());
		followUp.setNextFollowUp(yesterday);
		stored.saveOrUpdate(followUp);
		closing = conversations.getObjectByUUID(closing.getUuid());
		closing.setCloseDate(yesterday);
		stored.saveOrUpdate(closing);
		var closingUuid = closing.getUuid();

		// waitFor polls for up to about ten seconds.
		scheduler.runNow(dailyJob);
		waitFor(() -> conversations.getObjectByUUID(closingUuid).getStatus().getType() == StatusType.Closed);
		// the job takes the follow-ups after the closings
		var followUpUuid = followUp.getUuid();
		waitFor(() -> conversations.getObjectByUUID(followUpUuid).getStatus().getType() == StatusType.Open);
		var reopened = conversations.getObjectByUUID(followUpUuid);
		assertEquals(StatusType.Open, reopened.getStatus().getType());
		// Reopening also clears the follow-up date.
		assertNull(reopened.getNextFollowUp());
	}

	@Test
	void agentLinksAUserToACustomerAndPicksFromItsUsers() throws Exception {
		Templates.store();
		// The customer and the CRM account are saved before the link call, whose URL needs both
		// uuids.
		var customer = new Customer();
		customer.setName("Fjord Ltd");
		customers.saveOrUpdate(customer);
		var contact = new CRMUser();
		contact.setUsername("siri@fjord.example");
		contact.setName("Siri");
		contact.setEmail("siri@fjord.example");
		contact.setEnabled(true);
		accounts.updateUser(contact);
		var conversation = conversation("Invoice missing");

		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The path takes the user, customer and conversation uuids in that order, and the call
		// redirects to the conversation's update page.
		var linked = browser.get("/app/api/conversations/addCustomer/%s/%s/%s".formatted(contact.getUuid(), customer.getUuid(), conversation.getUuid()));
		assertTrue(linked.headers().firstValue("Location").orElse("").endsWith("/app/ui/conversation-update/" + conversation.getUuid()));
		// After linking, both the account and the conversation point at the customer.
		assertEquals(customer.getUuid(), ((CRMUser) accounts.getUserByUUID(contact.getUuid())).getCustomer().getUuid());
		assertEquals(customer.getUuid(), conversations.getObjectByUUID(conversation.getUuid()).getCustomer().getUuid());

		// The cc picker must list the linked contact's uuid; the moderators picker is only checked
		// to answer 200.
		var cc = browser.get("/app/api/conversations/cc/" + conversation.getUuid());
		assertEquals(200, cc.statusCode(), cc.body());
		assertTrue(cc.body().contains(contact.getUuid()), cc.body());
		var moderators = browser.get("/app/api/conversations/moderators/" + conversation.getUuid());
		assertEquals(200, moderators.statusCode(), moderators.body());
	}

	@Test
	void requestorsConversationsPageIsRefusedWhileUnlicensed() throws Exception {
		// Same lowest-weight user database as elsewhere, used for a local account that signs in
		// with a password.
		var local = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		permissions.asSystem(() -> local.createUser("ingrid", "Ingrid", "ingrid@fjord.example", "Secret-123!".toCharArray(), false));
		var browser = new Browser(port);
		browser.signIn("ingrid", "Secret-123!");
		var page = browser.get("/app/ui/user-conversations");
		// Even a signed-in requestor is redirected to the dashboard.
		assertEquals(302, page.statusCode());
		assertTrue(page.headers().firstValue("Location").orElse("").endsWith("/app/ui/dashboard"));
	}

	@Test
	void requestorsConversationsAreTheirOwnAndTheirCustomers() throws Exception {
		Templates.store();
		var customer = new Customer();
		customer.setName("Vik Bakeri");
		customers.saveOrUpdate(customer);
		// Eli and Tor share the customer and Una has none, so only Una's conversation must stay
		// out of Eli's list.
		var requestor = account("Eli", customer);
		conversation("Oven broken", requestor);
		conversation("Flour order", account("Tor", customer));
		conversation("Not theirs", account("Una", null));

		var session = new MockHttpSession();
		// A hand-made Session places Eli in the system tenant without a sign-in.
		session.setAttribute(SessionUtils.SESSION, new Session(requestor, tenants.getSystemTenant()));
		var request = new MockHttpServletRequest("GET", "/app/ui/user-conversations");
		request.setSession(session);
		var listed = new java.util.ArrayList<String>();
		// An array so the filter-chain lambda can write the count.
		var count = new long[1];
		// Inside the request context the chain runs the page's own steps: onCreate, then up to 100
		// rows and the total count from the conversations template.
		requestFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
			userConversations.onCreate();
			var template = templates.get("conversations");
			userConversations.generateTable(template, 0, 100).forEach(row -> listed.add((String) row.getValue("subject")));
			count[0] = userConversations.generateCount(template);
		});
		// Comparing sets ignores row order, and the count must agree with the two rows.
		assertEquals(java.util.Set.of("Oven broken", "Flour order"), java.util.Set.copyOf(listed));
		assertEquals(2, count[0]);
	}

	@Test
	void anotherUsersConversationIsRefusedOnTheViewPage() throws Exception {
		Templates.store();
		var local = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		var nora = permissions.asSystem(() -> local.createUser("nora", "Nora", "nora@fjord.example", "Secret-123!".toCharArray(), false));
		var theirs = conversation("Payroll for March");
		var hers = conversation("My own payslip", nora);
		var browser = new Browser(port);
		browser.signIn("nora", "Secret-123!");
		// Another user's conversation gives 403; her own is only checked not to.
		assertEquals(403, browser.get("/app/ui/conversation-view/" + theirs.getUuid()).statusCode());
		assertNotEquals(403, browser.get("/app/ui/conversation-view/" + hers.getUuid()).statusCode());
	}

	private CRMUser account(String name, Customer customer) {
		var user = new CRMUser();
		user.setName(name);
		user.setEmail(name.toLowerCase() + "@bakeri.example");
		user.setCustomer(customer);
		accounts.updateUser(user);
		return user;
	}

	/**
	 * Creates a conversation under system permissions with the subject as title and as a
	 * one-paragraph body, for the given requestor.
	 */
	private Conversation conversation(String subject, User requestor) throws Exception {
		var starter = starters.list(ConversationStarter.class).iterator().next();
		return permissions.asSystem(() -> conversations.createConversation(starter, queues.getQueueByName("Incoming"), null, requestor,
				CommentSource.SYSTEM, subject, "<p>" + subject + "</p>", "", "", "", true));
	}

	/**
	 * Same as the overload above, with admin as requestor.
	 */
	private Conversation conversation(String subject) throws Exception {
		var admin = users.getUser("admin");
		var starter = starters.list(ConversationStarter.class).iterator().next();
		return permissions.asSystem(() -> conversations.createConversation(starter, queues.getQueueByName("Incoming"), null, admin,
				CommentSource.SYSTEM, subject, "<p>" + subject + "</p>", "", "", "", true));
	}

	/**
	 * Checks condition up to 40 times with 250 ms sleeps, stopping early once it holds, then
	 * asserts it once more. The longest wait is 40 × 250 ms = 10 s.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
			Thread.sleep(250);
		}
		assertTrue(condition.getAsBoolean());
	}
}
