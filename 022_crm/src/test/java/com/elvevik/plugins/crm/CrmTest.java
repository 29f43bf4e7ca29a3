/*
 * Tests customers and CRM accounts through three routes: the real HTTP server via Browser for
 * admin sign-in flows, MockMvc with the program's RequestFilter for requests made as an account,
 * and direct service calls. Because an account has no password, sessionOf builds a session holding
 * a Session for any user in the system tenant. feedbackKeys reads back the messages the handlers
 * leave in that session. Customer names carry random uuids so tests sharing one database do not
 * collide.
 */
package com.elvevik.plugins.crm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.crm.accounts.UserPageExtender;
import com.elvevik.plugins.email.SendGridConfiguration;

import java.util.List;
import java.util.UUID;

import stubs.sendgrid.SendGridStandIn;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Customers, their CRM accounts (a user database without passwords) and the account handlers. A CRM
 * account cannot sign in with a password, so its requests carry a session made for it.
 */
@ProgramTest
class CrmTest {

	@LocalServerPort
	int port;

	@Autowired
	WebApplicationContext context;

	@Autowired
	RequestFilter requestFilter;

	@Autowired
	TenantService tenantService;

	@Autowired
	UserService userService;

	@Autowired
	CustomerService customerService;

	@Autowired
	CRMUserDatabase accounts;

	@Autowired
	RoleService roleService;

	@Autowired
	SystemSingletonObjectDatabase<SendGridConfiguration> configDb;

	@Autowired
	PermissionService permissionService;

	@Autowired
	UserPageExtender userPageExtender;

	/**
	 * The RequestFilter is added so mock requests pass through the same filter as real ones.
	 */
	MockMvc mvc() {
		return MockMvcBuilders.webAppContextSetup(context).addFilters(requestFilter).build();
	}

	/**
	 * Stores a Session for the user under SessionUtils.SESSION, bound to the system tenant, so a
	 * request carrying this session acts as that user without a password.
	 */
	MockHttpSession sessionOf(User user) {
		var session = new MockHttpSession();
		session.setAttribute(SessionUtils.SESSION, new Session(user, tenantService.getSystemTenant()));
		return session;
	}

	@SuppressWarnings("unchecked")
	static List<String> feedbackKeys(MockHttpSession session) {
		var messages = (List<Feedback.Message>) session.getAttribute(Feedback.ATTR);
		// A session with no feedback yet gives an empty list rather than null, so callers can
		// compare against List.of directly.
		return messages == null ? List.of() : messages.stream().map(Feedback.Message::key).toList();
	}

	Customer customer(String name) {
		var c = new Customer();
		c.setName(name + " " + UUID.randomUUID());
		customerService.saveOrUpdate(c);
		return c;
	}

	CRMUser account(Customer customer, String name) {
		var user = new CRMUser();
		user.setName(name);
		// The address is the lower-cased name at a domain built from the customer uuid, e.g.
		// "Owner" gives owner@<uuid>.example, unique per customer.
		user.setEmail(name.toLowerCase() + "@" + customer.getUuid() + ".example");
		user.setCustomer(customer);
		accounts.updateUser(user);
		return user;
	}

	@Test
	void aCustomerWithItsAddressIsSavedThroughTheObjectsApi() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var name = "Acme " + UUID.randomUUID();
		var saved = browser.postJson("/app/api/objects/customer", "{\"name\":\"" + name
				+ "\",\"taxIdentifier\":\"GB123\",\"addresses\":[{\"type\":\"Billing\",\"line1\":\"1 High St\",\"country\":\"GB\"}]}");
		assertEquals(200, saved.statusCode(), saved.body());

		var customer = customerService.getCustomerByName(name);
		assertEquals("1 High St", customer.getAddress(CustomerAddressType.Billing).getLine1());
		assertEquals("GB123", customer.getTaxIdentifier());
	}

	@Test
	void aBillingAddressIsAddedWhereTheCustomerHasNone() {
		var customer = customer("Nowhere");
		customerService.updateCustomerAddress(customer.getUuid(), "2 Low Rd", null, null, "AB1", "GB");
		assertEquals("AB1", customerService.getObjectByUUID(customer.getUuid()).getAddress(CustomerAddressType.Billing).getZip());
	}

	@Test
	void anAccountIsAddedAndFoundByUsernameOrEmail() throws Exception {
		var customer = customer("Accounts");
		var admin = sessionOf(userService.getUser("admin"));
		var email = "Jo.Doe@" + customer.getUuid() + ".example";
		var res = mvc().perform(post("/app/api/accounts/add").session(admin).param("name", "Jo Doe").param("email", email)
				.param("customer", customer.getUuid())).andReturn().getResponse();
		assertEquals(302, res.getStatus());
		assertEquals("/app/ui/search/users", res.getRedirectedUrl());
		assertEquals(List.of("accountCreated.text"), feedbackKeys(admin));

		// Looking the account up by the upper-cased e-mail must still find it, so the lookup
		// ignores case.
		var byEmail = (CRMUser) accounts.findUser(email.toUpperCase());
		assertEquals(customer, byEmail.getCustomer());
		// The username is expected as the lower-cased name without its space plus 01, as in
		// jodoe01.
		assertEquals("jodoe01", byEmail.getUsername());
		assertEquals(byEmail, accounts.findUser("jodoe01"));
		// No password was ever set, so any password is refused.
		assertFalse(accounts.verifyPassword(byEmail, "anything".toCharArray()));
		assertThrows(ObjectNotFoundException.class, () -> accounts.findUser("nobody@" + customer.getUuid() + ".example"));
		// The "Customers" role takes in every CRM account.
		assertTrue(roleService.getRoleByUUID("6b464868-9039-40a4-84b0-c0bd74c84e34").getUserTemplates().contains("crmUsers"));
	}

	@Test
	void aCustomerAccountAddsAccountsOnlyToItsOwnCustomer() throws Exception {
		var mine = customer("Mine");
		var other = customer("Other");
		var session = sessionOf(account(mine, "Owner"));
		// Posted as an account of another customer; the handler redirects to the user search page
		// and the other customer gains no account.
		var res = mvc().perform(post("/app/api/accounts/add").session(session).param("name", "Intruder")
				.param("email", "x@" + other.getUuid() + ".example").param("customer", other.getUuid())).andReturn().getResponse();
		assertEquals("/app/ui/user-search", res.getRedirectedUrl());
		assertEquals(0, accounts.countAccounts(other));
	}

	@Test
	void accountsAreDeletedByAnotherAccountOfTheSameCustomerOnly() throws Exception {
		var customer = customer("Deleting");
		var owner = account(customer, "Owner");
		var colleague = account(customer, "Colleague");
		var stranger = account(customer("Elsewhere"), "Stranger");
		var session = sessionOf(owner);

		// The three deletes run in this order, and the feedback keys below are checked in the same
		// order: deleting oneself, an account of another customer, then a colleague. Only the last
		// succeeds, leaving the owner as the customer's one account.
		mvc().perform(delete("/app/api/accounts/delete/" + owner.getUuid()).session(session));
		mvc().perform(delete("/app/api/accounts/delete/" + stranger.getUuid()).session(session));
		var res = mvc().perform(delete("/app/api/accounts/delete/" + colleague.getUuid()).session(session)).andReturn().getResponse();
		assertEquals("/app/ui/customer-search/crmUsers", res.getRedirectedUrl());
		assertEquals(List.of("cannotDeleteSelf.text", "cannotDeleteDifferentCustomer.text", "accountDeleted.text"),
				feedbackKeys(session));
		assertEquals(1, accounts.countAccounts(customer));

		var admin = sessionOf(userService.getUser("admin"));
		// The owner is now the customer's last account, so even the admin is refused with
		// requiredCustomerAccount.
		mvc().perform(delete("/app/api/accounts/delete/" + owner.getUuid()).session(admin));
		assertEquals(List.of("requiredCustomerAccount.text"), feedbackKeys(admin));

		// A customer that still has accounts is not deleted.
		var refused = assertThrows(Exception.class,
				() -> mvc().perform(delete("/app/api/objects/customer/" + customer.getUuid()).session(admin)));
		// The refusal surfaces as an exception thrown from perform, and the customer is still
		// stored afterwards.
		assertTrue(refused.getMessage().contains("You cannot delete a customer account that has active user accounts!"));
		assertNotNull(customerService.getObjectByUUID(customer.getUuid()));
	}

	@Test
	void relatedCustomersAreThoseOfEveryAccountWithTheSameEmail() {
		var first = customer("First");
		var second = customer("Second");
		var user = account(first, "Shared");
		var again = new CRMUser();
		again.setName("Shared");
		again.setEmail(user.getEmail());
		again.setCustomer(second);
		accounts.updateUser(again);
		customer("Unrelated");
		// Accounts sharing an e-mail link their customers: the two accounts give First and Second,
		// while the third customer has no account and stays out, so the size is 2.
		var related = customerService.relatedCustomers(user);
		assertEquals(2, related.size());
		assertTrue(related.containsAll(List.of(first, second)));
	}

	@Test
	void customerPagesAreRefusedWhileUnlicensed() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// Both pages send even the admin to the dashboard with a 302 while no licence is present.
		for (var page : List.of("/app/ui/user-search", "/app/ui/customer-search")) {
			var res = browser.get(page);
			assertEquals(302, res.statusCode());
			assertTrue(res.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/dashboard"));
		}
	}

	@Test
	void subscribeAndUnsubscribeKeepTheSendGridContactList() throws Exception {
		var sendGrid = SendGridStandIn.start(0);
		System.setProperty("elvevik.sendgrid.host", sendGrid.getHost());
		try {
			var user = account(customer("Mailing"), "Reader");
			var browser = new Browser(port);
			browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
			assertEquals(200, browser.postJson("/app/api/objects/sendGridConfiguration", "{\"apiKey2\":\"SG.test-key\"}").statusCode());
			assertEquals(200, browser.get("/app/api/marketing/subscribe/" + user.getEmail()).statusCode());
			assertEquals(java.util.Set.of(user.getEmail()), sendGrid.contacts());

			var res = browser.get("/app/api/accounts/unsubscribe/" + user.getEmail());
			assertTrue(res.headers().firstValue("Location").orElseThrow().startsWith("/app/ui/message?bundle=crmUsers"));
			assertTrue(sendGrid.contacts().isEmpty());
			// Unsubscribing both removes the contact at SendGrid and turns off the account's
			// notifications flag.
			assertFalse(((CRMUser) accounts.getUserByUUID(user.getUuid())).getSendNotifications());
		} finally {
			System.setProperty("elvevik.sendgrid.host", "127.0.0.1:9");
			ReflectionTestUtils.setField(configDb.getObject(SendGridConfiguration.class), "apiKey2", null);
			sendGrid.stop();
		}
	}

	@Test
	void theUsersPageGetsTheQuickCreateModal() throws Exception {
		// A minimal page with only the parts the extender works on: a form and the objectActions
		// block with the create link.
		var doc = Jsoup.parse("<form></form><div id=\"objectActions\"><a href=\"/app/ui/create/crmUsers\">Create</a></div>");
		permissionService.as(userService.getUser("admin"), () -> {
			// Run with the admin's rights; the document is then checked for a quick-create modal
			// posting to accounts/add and for the create link now opening it.
			userPageExtender.generateContent(doc, null);
			return null;
		});
		assertNotNull(doc.selectFirst("#quickCreate form[action=/app/api/accounts/add] input[name=email]"));
		assertEquals("#quickCreate", doc.selectFirst("#objectActions a").attr("data-bs-target"));
		assertTrue(userPageExtender.isExtending(null, "search/users"));
	}
}
