/*
 * Drives checkout end to end over HTTP against the running server. Each checkout test builds a
 * fresh vendor, customer and quote, starts a StripeStandIn that the Stripe library is pointed at,
 * and registers the server's webhook with the vendor's signing secret. A Browser walks the review
 * and checkout-session pages and posts to the StripeStandIn pay page; the test then waits a fixed
 * pause for webhook events before reading the order back through OrderService. MailCatcher
 * receives the sign-in code mail, and the after-each hook restores the Stripe API base so one
 * test's server does not carry into the next.
 */
package com.elvevik.plugins.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.app.StripeApiBase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.messaging.MessagingTest;
import com.elvevik.plugins.orders.currency.Currency;
import com.stripe.Stripe;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.stripe.StripeStandIn;

/**
 * Checkout of a quote through the Stripe stand-in, which takes no payment; the order completes only
 * on a paid session's signed event, which only a test can bring about.
 */
@ProgramTest
class CheckoutTest {

	/**
	 * The same value serves as the vendor's signature secret and as the webhook's signing secret,
	 * so events that StripeStandIn signs match what the vendor holds.
	 */
	static final String SECRET = "whsec_test_vendor";

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@LocalServerPort
	int port;

	@Autowired
	TemplateService templateService;

	@Autowired
	OrderService orderService;

	@Autowired
	CustomerService customerService;

	@Autowired
	CRMUserDatabase accounts;

	@Autowired
	TenantAwareObjectDatabase<Vendor> vendors;

	@Autowired
	TenantAwareObjectDatabase<Currency> currencies;

	StripeStandIn stripe;

	@AfterEach
	void stopStripe() {
		// The base is restored from the StripeApiBase system property. stop is skipped when a test
		// never started a StripeStandIn.
		Stripe.overrideApiBase(System.getProperty(StripeApiBase.SETTING));
		if (stripe != null) {
			stripe.stop();
		}
	}

	StripeStandIn start(StripeStandIn standIn, Vendor vendor) throws Exception {
		stripe = standIn.start(0);
		// From here the server's Stripe calls go to StripeStandIn, and the webhook path carries
		// the vendor uuid.
		Stripe.overrideApiBase(stripe.getUrl());
		stripe.addWebhook("http://127.0.0.1:" + port + "/app/api/stripe/crm/webhook/" + vendor.getUuid(), SECRET);
		return stripe;
	}

	Order quote() {
		// At 50 each and quantity 2, the quote totals 100.
		return quote(50d);
	}

	Order quote(double price) {
		// A default currency is put in place before the order is saved, since saveOrUpdate looks
		// one up for orders without a currency.
		OrderFixtures.defaultCurrency(currencies, templateService);
		var vendor = templateService.newObject(Vendor.class);
		// A random name keeps each test's vendor distinct from the others.
		vendor.setName("Vendor " + UUID.randomUUID());
		vendor.setCompanyName("Seller Ltd");
		vendor.setFooterText("Seller Ltd");
		vendor.setPaymentText("Pay by card");
		vendor.setStripePrivateKey("sk_test_vendor");
		vendor.setSignatureSecret(SECRET);
		vendors.saveOrUpdate(vendor);
		var customer = OrderFixtures.buyer(customerService);
		var order = templateService.newObject(Order.class);
		order.setVendor(vendor);
		order.setCustomer(customer);
		order.setState(OrderState.QUOTED);
		// Adds two units at the given price, not as a subscription, with a 12-month interval.
		// addToOrder only computes totals, so the next line saves the order.
		orderService.addToOrder(order, "WIDGET", "Widget", "A fine widget", 2, price, false, 12);
		orderService.saveOrUpdate(order);
		return order;
	}

	static HttpResponse<String> post(String url, String body, String... headers) throws Exception {
		var b = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
		// Headers come as name and value pairs; when none are given, headers() is not called at
		// all.
		if (headers.length > 0) {
			b.headers(headers);
		}
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	String checkoutAtStripe(Order order) throws Exception {
		var browser = new Browser(port);
		var review = browser.get("/app/ui/checkout-review/" + order.getUuid());
		assertEquals(200, review.statusCode());
		// The review page must link to the checkout-session page, which answers with a 302 to a
		// StripeStandIn pay page whose path starts with /pay/cs_.
		assertTrue(review.body().contains("/app/ui/checkout-session/" + order.getUuid()));
		var session = browser.get("/app/ui/checkout-session/" + order.getUuid());
		assertEquals(302, session.statusCode());
		var location = session.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(stripe.getUrl() + "/pay/cs_"), location);
		return location;
	}

	void waitForEvents() throws InterruptedException {
		// A fixed 1.5 second pause for webhook events to arrive and be handled; the assertions
		// that follow assume this is long enough.
		Thread.sleep(1500);
	}

	@Test
	void aPriceWithPenceReachesStripeInWholePence() throws Exception {
		var order = quote(19.99);
		start(new StripeStandIn(), order.getVendor());
		checkoutAtStripe(order);
		// Two units at 19.99 make 39.98, which must reach Stripe as 3998 whole pence.
		assertEquals(3998L, stripe.objects("checkout.session").get(0).get("amount_total"));
	}

	@Test
	void checkoutReachesStripeAndComesBackUnpaid() throws Exception {
		var order = quote();
		start(new StripeStandIn(), order.getVendor());
		var payPage = checkoutAtStripe(order);

		var session = stripe.objects("checkout.session").get(0);
		assertEquals("payment", session.get("mode"));
		assertEquals(order.getUuid(), session.get("client_reference_id"));
		// Two units at 50 make 100, which must reach Stripe as 10000 pence.
		assertEquals(10000L, session.get("amount_total"));
		// Only the first word of the Stripe customer's name is checked.
		assertEquals("Buyer", String.valueOf(stripe.objects("customer").get(0).get("name")).split(" ")[0]);
		assertEquals("Widget", stripe.objects("product").get(0).get("name"));

		// Paying posts the payer's address, and StripeStandIn answers with a 303 to the processing
		// page. The session still reports unpaid, so the order must not complete.
		var done = post(payPage, "email=payer%40buyer.example", "Content-Type", "application/x-www-form-urlencoded");
		assertEquals(303, done.statusCode());
		assertTrue(done.headers().firstValue("Location").orElseThrow().contains("/app/ui/processing/"));
		waitForEvents();
		assertEquals("unpaid", session.get("payment_status"));
		assertFalse(orderService.isComplete(orderService.getObjectByUUID(order.getUuid())));
	}

	@Test
	void aCustomerSignsInFromTheReviewByAMailedCodeAndComesBackToTheCheckout() throws Exception {
		// The admin sets up Cora's billing address, a code mail template carrying a code token,
		// local e-mail authentication and a credit price, all of which the visitor's purchase and
		// sign-in below use.
		OrderFixtures.defaultCurrency(currencies, templateService);
		var instance = MessagingTest.instance(UUID.randomUUID().toString(), null, null);
		var email = "cora@" + UUID.randomUUID() + ".example";
		var cora = (CRMUser) accounts.createUser("Cora", email, "Cora Ltd");
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		admin.postJson("/app/api/objects/customer", "{\"uuid\":\"" + cora.getCustomer().getUuid() + "\",\"name\":\"Cora Ltd\","
				+ "\"addresses\":[{\"type\":\"Billing\",\"line1\":\"7 Cora Way\",\"zip\":\"CO1 2RA\",\"country\":\"GB\"}]}");
		admin.postJson("/app/api/objects/messageTemplates", "{\"uuid\":\"2c0ddaba-110a-4705-8174-32e4b4fe141d\","
				+ "\"subject\":\"Code\",\"htmlText\":\"<p>Your code is ${code}</p>\"}");
		admin.postJson("/app/api/objects/emailAuthenticationConfiguration", "{\"useCloudService\":false}");
		admin.postJson("/app/api/objects/messagingConfig", "{\"creditPrice\":0.01}");

		// A visitor's credit purchase is an order without a customer, kept only in the visitor's session.
		var browser = new Browser(port);
		// The purchase redirects to the review page, and the last segment of that path is the
		// order uuid.
		var review = location(browser.get("/smsPurchase?account=" + instance.getUuid()));
		var uuid = review.substring(review.lastIndexOf('/') + 1);
		var login = "/app/ui/customer-login/" + uuid;
		assertTrue(browser.get(review).body().contains("href=\"" + login + "\""));
		assertEquals(200, browser.get(login).statusCode());
		// Posting the username sends the code mail and redirects to the code page.
		assertEquals("/app/ui/email-authentication", location(browser.post(login, "username", email)));
		browser.get("/app/ui/email-authentication");
		// The code is read from the first mail caught for Cora's address.
		var m = Pattern.compile("Your code is (\\d+)").matcher(smtp.to(email).get(0).getContent().toString());
		assertTrue(m.find());
		assertEquals("/app/ui/customer-post-login/" + uuid, location(browser.post("/app/ui/email-authentication", "code", m.group(1))));
		// After sign-in the visitor returns to the same review, the order now belongs to Cora's
		// customer, and the review shows that customer's billing address.
		assertEquals(review, location(browser.get("/app/ui/customer-post-login/" + uuid)));
		assertEquals("Cora Ltd", orderService.getObjectByUUID(uuid).getCustomer().getName());
		var page = browser.get(review);
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("7 Cora Way"));
	}

	static String location(HttpResponse<String> res) {
		// Scheme and host are stripped so that redirects compare as paths; a response without a
		// Location header gives an empty string.
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}

	@Test
	void aPaidSessionsSignedEventCompletesTheOrder() throws Exception {
		var order = quote();
		start(new StripeStandIn() {
			@Override
			protected String paymentStatus(Map<String, Object> session) {
				return "paid";
			}
		}, order.getVendor());
		var payPage = checkoutAtStripe(order);
		post(payPage, "email=payer%40buyer.example", "Content-Type", "application/x-www-form-urlencoded");
		waitForEvents();

		var completed = orderService.getObjectByUUID(order.getUuid());
		assertEquals(OrderState.COMPLETED, completed.getState());
		assertEquals("Paid by Credit Card", completed.getCustomerReference());
		// The address the payer entered on the pay page becomes an account of the order's
		// customer.
		assertTrue(accounts.isRegistered(order.getCustomer(), "payer@buyer.example"));
	}

	@Test
	void anEventWithABadSignatureIsRefused() throws Exception {
		var order = quote();
		var payload = "{\"id\":\"evt_forged\",\"object\":\"event\",\"api_version\":\"" + Stripe.API_VERSION
				+ "\",\"type\":\"checkout.session.completed\",\"data\":{\"object\":{\"id\":\"cs_forged\",\"object\":\"checkout.session\","
				+ "\"status\":\"complete\",\"payment_status\":\"paid\",\"mode\":\"payment\",\"client_reference_id\":\""
				+ order.getUuid() + "\",\"customer\":\"cus_forged\"}}}";
		var url = "http://127.0.0.1:" + port + "/app/api/stripe/crm/webhook/" + order.getVendor().getUuid();
		// The payload is signed with a secret other than the vendor's. The endpoint still answers
		// 200, but the order must stay incomplete.
		var res = post(url, payload, "Stripe-Signature",
				StripeStandIn.sign(System.currentTimeMillis() / 1000, payload, "whsec_not_the_vendors"));
		assertEquals(200, res.statusCode());
		waitForEvents();
		assertFalse(orderService.isComplete(orderService.getObjectByUUID(order.getUuid())));
	}
}
