/*
 * Tests drive the orders features in the running program and then check stored state, response
 * headers and mail caught by MailCatcher. Vendors and the default currency are made through the
 * REST API as a signed-in admin, while customers and quotes are made directly through the
 * services. Requests go either through MockMvc, which carries an admin session or none, or through
 * a Browser against the server's real port. Each test makes its own vendor and customer under
 * random names, so the only shared data is the default currency, which is created once if it is
 * missing.
 */
package com.elvevik.plugins.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerAddress;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.orders.checkout.CRMAccount;
import com.elvevik.plugins.orders.checkout.CRMAccountSection;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.plugins.orders.email.CustomersEmailExpander;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Orders, quotes and invoices: the service behind the orders entity, its handlers and the document
 * page made into PDF.
 */
@ProgramTest
class OrdersTest {

	/**
	 * Collects the program's outgoing mail for the whole class; the tests count the messages per
	 * recipient with to(...).
	 */
	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	/**
	 * The port the running server listens on, which each Browser uses for real HTTP requests.
	 */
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
	TemplateService templateService;

	@Autowired
	OrderService orderService;

	@Autowired
	CurrencyService currencyService;

	@Autowired
	CustomerService customerService;

	@Autowired
	CRMUserDatabase accounts;

	@Autowired
	OrderCompleteFormHandler completeFormHandler;

	@Autowired
	CustomersEmailExpander customersExpander;

	@Autowired
	com.elvevik.api.permissions.PermissionService permissionService;

	/**
	 * A fresh MockMvc over the web context with the request filter added, so mock requests pass
	 * through the same filter as requests on the port.
	 */
	MockMvc mvc() {
		return MockMvcBuilders.webAppContextSetup(context).addFilters(requestFilter).build();
	}

	/**
	 * Stands in for signing in: the admin user on the system tenant is placed under
	 * SessionUtils.SESSION, so any mock request carrying this session acts as that admin.
	 */
	MockHttpSession adminSession() {
		var session = new MockHttpSession();
		session.setAttribute(SessionUtils.SESSION, new Session(userService.getUser("admin"), tenantService.getSystemTenant()));
		return session;
	}

	Vendor vendor() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The default currency is posted only while none exists, so repeated calls across tests
		// never add a second default.
		if (currencies.count(Currency.class, com.elvevik.api.db.SearchField.eq("defaultCurrency", true)) == 0) {
			var saved = browser.postJson("/app/api/objects/currency",
					"{\"name\":\"Pound\",\"code\":\"GBP\",\"defaultCurrency\":true,\"exchangeRate\":1.0}");
			assertEquals(200, saved.statusCode(), saved.body());
		}
		// The random UUID makes the name unique, so find(name) can match only the vendor saved
		// here.
		var name = "Vendor " + UUID.randomUUID();
		var saved = browser.postJson("/app/api/objects/vendors", "{\"name\":\"" + name + "\",\"companyName\":\"Seller Ltd\","
				+ "\"paymentText\":\"Pay to account 1234\",\"footerText\":\"Seller Ltd, registered in England\",\"stripePrivateKey\":\"sk_test_vendor\",\"signatureSecret\":\"whsec_vendor\"}");
		assertEquals(200, saved.statusCode(), saved.body());
		// The vendor is read back from the database by its name, because the response body is not
		// parsed.
		return find(name);
	}

	@Autowired
	com.elvevik.api.db.TenantAwareObjectDatabase<Vendor> vendors;

	@Autowired
	com.elvevik.api.db.TenantAwareObjectDatabase<Currency> currencies;

	Vendor find(String name) {
		return vendors.get(Vendor.class, com.elvevik.api.db.SearchField.eq("name", name));
	}

	/**
	 * The stored customer has a tax identifier, a GB billing address and one invoice address;
	 * tests read the first invoice address to count the mail sent to it.
	 */
	Customer customer() {
		var customer = new Customer();
		customer.setName("Buyer " + UUID.randomUUID());
		customer.setTaxIdentifier("GB999");
		var address = new CustomerAddress();
		address.setType(CustomerAddressType.Billing);
		address.setLine1("1 Market St");
		address.setZip("AB1 2CD");
		address.setCountry("GB");
		customer.getAddresses().add(address);
		// Spaces in the name become hyphens, so "Buyer 1a2b" gives the address
		// accounts@Buyer-1a2b.example.
		customer.getInvoiceEmails().add("accounts@" + customer.getName().replace(' ', '-') + ".example");
		customerService.saveOrUpdate(customer);
		return customer;
	}

	/**
	 * Saves a QUOTED order of two units at the given price, taxed at 20; for a price of 50 the
	 * subtotal is 2 × 50 = 100 and the total is 100 × 1.2 = 120.
	 */
	Order quote(Vendor vendor, Customer customer, double price) {
		var order = templateService.newObject(Order.class);
		order.setVendor(vendor);
		order.setCustomer(customer);
		order.setState(OrderState.QUOTED);
		order.setTaxRate(20d);
		orderService.addToOrder(order, "WIDGET", "Widget", "A fine widget", 2, price, false, 12);
		orderService.saveOrUpdate(order);
		return order;
	}

	@Test
	void aQuoteDownloadsAsPdfFromItsDocumentPage() throws Exception {
		var order = quote(vendor(), customer(), 50d);
		// The reference of a quote starts with Q.
		assertTrue(order.getOrderReference().startsWith("Q"));
		assertEquals(100d, order.getSubtotal());
		assertEquals(120d, order.getTotal());

		var browser = new Browser(port);
		var page = browser.get("/app/ui/document/" + order.getUuid());
		assertEquals(200, page.statusCode());
		// The page shows the total formatted with the currency code, together with the billing
		// address line, to a browser that has not signed in.
		assertTrue(page.body().contains("Quote") && page.body().contains("120.00 GBP") && page.body().contains("1 Market St"));
		// Each item row has the five cells of the totals rows.
		var items = org.jsoup.Jsoup.parse(page.body()).getElementById("items").children();
		assertTrue(items.stream().allMatch(row -> row.children().size() == 5), items.outerHtml());

		// The PDF is fetched without signing in; it is served as an attachment named after the
		// quote reference, and its body begins with the %PDF signature.
		var pdf = browser.get("/app/api/orders/pdf/" + order.getUuid());
		assertEquals(200, pdf.statusCode());
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElseThrow());
		assertEquals("attachment; filename=\"quote-" + order.getOrderReference() + ".pdf\"",
				pdf.headers().firstValue("Content-Disposition").orElseThrow());
		assertTrue(pdf.body().startsWith("%PDF"));
	}

	@Test
	void anAcceptedOrderIsAnInvoiceWithANumber() throws Exception {
		var order = quote(vendor(), customer(), 10d);
		// Acceptance through the API redirects to the orders search and sets the order to PENDING
		// with an invoice number.
		var res = mvc().perform(get("/app/api/orders/accept/" + order.getUuid())).andReturn().getResponse();
		assertEquals("/app/ui/search/orders", res.getRedirectedUrl());
		var accepted = orderService.getObjectByUUID(order.getUuid());
		assertEquals(OrderState.PENDING, accepted.getState());
		assertNotNull(accepted.getInvoiceNumber());
		// An order that has already been accepted cannot be accepted a second time.
		assertThrows(IllegalStateException.class, () -> orderService.acceptOrder(accepted));

		// Once the order is accepted, the proforma file is named after the invoice number rather
		// than the quote reference.
		HttpResponse<String> proforma = new Browser(port).get("/app/api/orders/proforma/" + order.getUuid());
		assertEquals("attachment; filename=\"invoice-" + accepted.getInvoiceNumber() + ".pdf\"",
				proforma.headers().firstValue("Content-Disposition").orElseThrow());
		var invoice = Jsoup.parse(new Browser(port).get("/app/ui/document/" + order.getUuid()).body());
		assertTrue(invoice.text().contains("Tax Invoice"));
		// With no customer reference given, the label reads "Our Reference:" and the value shown
		// is the order reference.
		assertEquals("Our Reference:", invoice.getElementById("referenceLabel").text(), "no customer reference");
		assertEquals(accepted.getOrderReference(), invoice.getElementById("customerReference").text());
	}

	@Test
	void anOrderCompletedWithoutChargeGoesBackToWhereCheckoutStarted() throws Exception {
		var customer = customer();
		// A contact account on the customer, so that a mail to it could be sent; the test then
		// checks that none is sent.
		var account = new com.elvevik.plugins.crm.accounts.CRMUser();
		account.setName("Buyer Contact");
		account.setEmail("contact@" + customer.getUuid() + ".example");
		account.setCustomer(customer);
		accounts.updateUser(account);
		var order = quote(vendor(), customer, 10d);

		var session = adminSession();
		// The session's checkoutReturnTo decides where the no-charge completion redirects.
		session.setAttribute("checkoutReturnTo", "/app/ui/checkout-success/" + order.getUuid());
		var res = mvc().perform(get("/app/api/orders/gratis/" + order.getUuid()).session(session)).andReturn().getResponse();
		assertEquals("/app/ui/checkout-success/" + order.getUuid(), res.getRedirectedUrl());

		var completed = orderService.getObjectByUUID(order.getUuid());
		assertEquals(OrderState.COMPLETED, completed.getState());
		// An order completed this way carries "Not Charged" as its customer reference.
		assertEquals("Not Charged", completed.getCustomerReference());
		assertTrue(orderService.isComplete(completed));
		// Completed without charge and without mails.
		assertEquals(0, smtp.to(customer.getInvoiceEmails().iterator().next()).size());
		assertEquals(0, smtp.to(account.getEmail()).size());
		// A completed order refuses to be completed again.
		assertThrows(IllegalStateException.class,
				() -> orderService.completeOrder(completed, "again", List.of(), false, true, false, false));
	}

	@Test
	void theCompleteOrderFormRegistersTheUserAndCompletes() throws Exception {
		var customer = customer();
		var order = quote(vendor(), customer, 30d);
		var form = new OrderCompletionForm();
		form.setOrderUUID(order.getUuid());
		form.setCustomerReference("PO-77");
		form.setInvoiced(true);
		form.setUserName("New Buyer");
		form.setUserEmail("new.buyer@" + customer.getUuid() + ".example");
		form.setSendEmails(true);
		form.setSendInvoice(true);
		form.setDoNotSuperceed(false);
		form.setInvoiceEmailAddresses(List.of());
		form.setAdditionalOrderEmails(List.of());
		form.setAdditionalInvoiceEmails(List.of());
		// saveObject ends by throwing Redirect, so catching it is how the test lets the save
		// finish.
		assertThrows(Redirect.class, () -> completeFormHandler.saveObject(form));

		var completed = orderService.getObjectByUUID(order.getUuid());
		assertEquals(OrderState.COMPLETED, completed.getState());
		assertEquals("PO-77", completed.getCustomerReference());
		// The new user from the form is registered against the order's customer and gets one mail.
		assertTrue(accounts.isRegistered(customer, form.getUserEmail()));
		assertEquals(1, smtp.to(form.getUserEmail()).size());
		var invoice = smtp.to(customer.getInvoiceEmails().iterator().next());
		assertEquals(1, invoice.size());
		// The invoice mail is multipart, and its subject starts with the invoice number.
		assertTrue(invoice.get(0).getSubject().startsWith("Invoice " + completed.getInvoiceNumber()));
		assertTrue(invoice.get(0).getContentType().startsWith("multipart"));

		// The page of the form is refused while unlicensed.
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The refusal is a redirect whose Location ends at the dashboard.
		assertTrue(browser.get("/app/ui/complete-order/" + order.getUuid()).headers().firstValue("Location")
				.orElseThrow().endsWith("/app/ui/dashboard"));
	}

	@Test
	void openOrdersOfOneCustomerMergeIntoOne() throws Exception {
		var vendor = vendor();
		var customer = customer();
		var a = quote(vendor, customer, 10d);
		var b = quote(vendor, customer, 20d);
		// Both order UUIDs are sent as repeated uuid parameters in a single request.
		var res = mvc().perform(post("/app/api/orders/merge").session(adminSession()).param("uuid", a.getUuid(), b.getUuid()))
				.andReturn().getResponse();
		assertTrue(res.getContentAsString().contains("\"success\":true"), res.getContentAsString());
		// Only the first order is checked as cancelled; the test then expects exactly one QUOTED
		// order left for the customer.
		assertEquals(OrderState.CANCELLED, orderService.getObjectByUUID(a.getUuid()).getState());
		var merged = orderService.getOrders(com.elvevik.api.db.SearchField.eq("customer.uuid", customer.getUuid())).stream()
				.filter(o -> o.getState() == OrderState.QUOTED).toList();
		assertEquals(1, merged.size());
		assertEquals(2, merged.get(0).getItems().size());
		// The merged quote holds both lines, so its subtotal is 2 × 10 + 2 × 20 = 60.
		assertEquals(60d, merged.get(0).getSubtotal());

		var other = quote(vendor, customer(), 5d);
		var refused = mvc().perform(post("/app/api/orders/merge").session(adminSession())
				.param("uuid", merged.get(0).getUuid(), other.getUuid())).andReturn().getResponse();
		// Quotes of two different customers are not merged.
		assertTrue(refused.getContentAsString().contains("\"success\":false"));
	}

	@Test
	void revenueOfCompletedOrdersShowsInTheCurrentMonth() throws Exception {
		var vendor = vendor();
		var customer = customer();
		var order = quote(vendor, customer, 25d);
		// Completing the 25 quote gives a subtotal of 2 × 25 = 50.
		orderService.completeOrder(order, "ref", List.of(), false, false, false, false);
		// This quote stays QUOTED; since the chart value below is 50.0 rather than 50 + 2000, it
		// shows quoted orders are left out of revenue.
		quote(vendor, customer, 1000d);

		var res = mvc().perform(get("/app/api/orders/revenueChartM/" + vendor.getUuid()).session(adminSession()))
				.andReturn().getResponse().getContentAsString();
		// The chart is per vendor, and the vendor is new, so only this test's completed order
		// counts; the value is the subtotal, without the tax.
		assertTrue(res.contains("{\"label\":\"Current\",\"value\":50.0}"), res);
		// The count is at least one rather than exact, because other tests' customers may also
		// fall within the last 12 months.
		assertTrue(orderService.countDistinctCustomersLast12Months() >= 1);
	}

	@Test
	void theCustomersPlaceholderExpandsToEveryAccount() {
		var customer = customer();
		var account = new com.elvevik.plugins.crm.accounts.CRMUser();
		account.setName("Listed");
		account.setEmail("listed@" + customer.getUuid() + ".example");
		account.setCustomer(customer);
		accounts.updateUser(account);
		// Only the placeholder address expands; an ordinary address does not.
		assertTrue(customersExpander.isExpanding("all@customers.vendor"));
		assertFalse(customersExpander.isExpanding("someone@example.com"));
		var found = false;
		for (var it = customersExpander.iterateUsers("all@customers.vendor"); it.hasNext();) {
			// The flag stays true once the account has been seen, while the loop walks every
			// expanded user.
			found |= it.next().getEmail().equals(account.getEmail());
		}
		assertTrue(found);
	}

	@Test
	void theDashboardShowsTheRevenueWidgets() throws Exception {
		// Makes sure a vendor and a default currency exist before the dashboard is drawn.
		vendor();
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var dashboard = browser.get("/app/ui/dashboard").body();
		var page = org.jsoup.Jsoup.parse(dashboard);
		assertTrue(page.getElementById("widget-monthlyRevenueChart").text().contains("Monthly Revenue"), dashboard);
		assertTrue(page.getElementById("widget-orderCustomerMetrics").text().contains("Customers last year"), dashboard);
	}

	@Test
	void aCheckoutAccountNeedsABusinessAddress() {
		// onValidate is not public, so it is called through reflection on a section wired by App.
		var section = App.wire(new CRMAccountSection());
		var account = new CRMAccount();
		account.setFullname("Free Mailer");
		account.setEmail("someone@gmail.com");
		var state = new WizardState("customer");
		// The first check runs without switching user and rejects the free mail domain.
		var free = assertThrows(IllegalStateException.class, () -> ReflectionTestUtils.invokeMethod(section, "onValidate", account, state));
		assertTrue(free.getMessage().contains("free email domain"));

		var visitor = new com.elvevik.api.user.User();
		visitor.setUsername("visitor");
		account.setEmail("not-an-address@nowhere");
		// The later checks run as a user named visitor who is not stored; an address that is not
		// well formed is rejected as invalid.
		var invalid = assertThrows(IllegalStateException.class, () -> permissionService.as(visitor, () -> {
			ReflectionTestUtils.invokeMethod(section, "onValidate", account, state);
			return null;
		}));
		assertTrue(invalid.getMessage().contains("invalid"));
		account.setEmail("buyer@business.example");
		// A business address passes, since nothing is thrown.
		permissionService.as(visitor, () -> {
			ReflectionTestUtils.invokeMethod(section, "onValidate", account, state);
			return null;
		});
	}
}
