/*
 * Runs the subscription service against a local StripeStandIn. setUp starts it on a free port,
 * points the Stripe library's API base at it, registers the app's webhook URL with SECRET, and
 * saves a Stripe configuration with a 14-day initial trial. Tests then act either through a
 * signed-in admin Browser or on ActiveSubscriptionService directly, and read what the Stripe side
 * recorded through stripe.objects(...). tenant() builds tenants with random ids and a per-domain
 * owner address, so captured mail can be told apart. After each test, stopStripe restores the API
 * base from the system property and clears the global API key.
 */
package com.elvevik.plugins.subscriptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.app.StripeApiBase;
import com.elvevik.api.db.SystemOnlyObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.subscriptions.jobs.TrialEndingTask;
import com.elvevik.plugins.subscriptions.ui.MySubscriptionWidget;
import com.elvevik.plugins.templates.MessageTemplate;
import com.elvevik.utils.Utils;
import com.stripe.Stripe;
import com.stripe.model.Price;
import com.stripe.net.RequestOptions;
import com.stripe.param.PriceCreateParams;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.time.DateUtils;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.stripe.StripeStandIn;

/**
 * Tenant subscriptions on Stripe: the trial every tenant starts with, checkout to the Stripe
 * stand-in (which takes no payment), the billing portal, signed webhooks, metered usage, and the
 * features a subscription gives (never licensed ones in the system tenant).
 */
@ProgramTest
class SubscriptionsTest {

	/**
	 * The webhook signing secret. It is given both to the StripeStandIn webhook and to the saved
	 * configuration, so events signed with it verify and events signed with any other secret are
	 * refused.
	 */
	static final String SECRET = "whsec_test_saas";

	/**
	 * Declares a licensed feature in the PROFESSIONAL group for the last test. Only the annotation
	 * matters; the class has no body.
	 */
	@LicensedFeature(value = "test.subscriptionProfessional", group = FeatureGroup.PROFESSIONAL)
	static class ProfessionalFeature {
	}

	@LocalServerPort
	int port;

	@Autowired
	ActiveSubscriptionService subscriptions;

	@Autowired
	TenantService tenantService;

	@Autowired
	TemplateService templateService;

	@Autowired
	SystemSingletonObjectDatabase<StripeConfiguration> stripeConfig;

	@Autowired
	SystemOnlyObjectDatabase<ProductSubscription> products;

	@Autowired
	FeatureEnablementService features;

	@Autowired
	MySubscriptionWidget widget;

	@Autowired
	TrialEndingTask trialEndingTask;

	@Autowired
	TenantAwareObjectDatabase<MessageTemplate> templates;

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	/**
	 * A new StripeStandIn is started in setUp and stopped in stopStripe for every test, so index 0
	 * of any object list it records belongs to the current test.
	 */
	StripeStandIn stripe;

	/**
	 * Made in setUp while null, backed by a new Stripe price; the random name keeps it apart from
	 * products saved earlier in the same database.
	 */
	ProductSubscription product;

	@BeforeEach
	void setUp() throws Exception {
		stripe = new StripeStandIn().start(0);
		// Routes every Stripe library call, including Price.create below, to the local server
		// instead of the real API.
		Stripe.overrideApiBase(stripe.getUrl());
		// The StripeStandIn sends its events to the app's webhook endpoint, signed with SECRET.
		stripe.addWebhook("http://127.0.0.1:" + port + "/app/api/stripe/subscriptions/webhook", SECRET);
		var config = templateService.newObject(StripeConfiguration.class);
		config.setPrivateKey("sk_test_saas");
		config.setSignatureSecret(SECRET);
		// With the initial trial on for 14 days, a new tenant starts on the default product until
		// today plus 14 days, as the first test checks.
		config.setInitialTrial(true);
		config.setTrialDays(14);
		stripeConfig.saveObject(config);
		if (product == null) {
			// A monthly licensed price of 1000 in the smallest currency unit, that is 10.00 USD.
			// The key is passed explicitly because stopStripe clears Stripe.apiKey after each
			// test.
			var price = Price.create(PriceCreateParams.builder().setCurrency("usd").setUnitAmount(1000L).setProduct("prod_test")
					.setRecurring(PriceCreateParams.Recurring.builder().setInterval(PriceCreateParams.Recurring.Interval.MONTH)
							.setUsageType(PriceCreateParams.Recurring.UsageType.LICENSED).build()).build(),
					RequestOptions.builder().setApiKey("sk_test_saas").build());
			product = templateService.newObject(ProductSubscription.class);
			product.setName("Team " + UUID.randomUUID());
			product.setDefaultSubscription(true);
			product.setActive(true);
			product.setStripePriceIds(List.of(price.getId()));
			// Clears the default flag on every product already stored before this one is saved,
			// leaving this product as the only default that new tenants are put on.
			products.searchObjects(ProductSubscription.class).forEach(p -> {
				p.setDefaultSubscription(false);
				products.saveOrUpdate(p);
			});
			products.saveOrUpdate(product);
		}
	}

	@AfterEach
	void stopStripe() {
		// Undoes the global Stripe settings changed for the test, so they do not leak into other
		// test classes.
		Stripe.overrideApiBase(System.getProperty(StripeApiBase.SETTING));
		Stripe.apiKey = null;
		stripe.stop();
	}

	/**
	 * Random ids and domain keep tenants from different tests apart. The owner name and address
	 * are set by reflection; the mail assertions look messages up by that owner address.
	 */
	Tenant tenant() {
		var tenant = new Tenant(UUID.randomUUID().toString(), "Tenant", "tenant-" + UUID.randomUUID() + ".example", false);
		ReflectionTestUtils.setField(tenant, "ownerName", "Owner");
		ReflectionTestUtils.setField(tenant, "ownerEmail", "owner@" + tenant.getDomain());
		return tenant;
	}

	/**
	 * Saves a template under one of the service's message UUIDs, so its mails use this subject.
	 * The ${subscriptionName} and ${expiryDate} placeholders are filled in when the mail is sent,
	 * which is why the assertions compare rendered text such as "Subscribed to " followed by the
	 * product name.
	 */
	void template(String uuid, String subject) {
		var template = new MessageTemplate();
		template.setUuid(uuid);
		template.setSubject(subject);
		template.setHtmlText("Subscription ${subscriptionName}, until ${expiryDate}.");
		templates.saveOrUpdate(template);
	}

	/**
	 * Sends a raw POST outside any Browser session, for the pay page and the webhook. Headers are
	 * name and value pairs. HttpRequest.Builder.headers rejects an empty array, so it is called
	 * only when pairs were given.
	 */
	static HttpResponse<String> post(String url, String body, String... headers) throws Exception {
		var b = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) {
			b.headers(headers);
		}
		// An HttpClient built this way does not follow redirects, so the 303 status and its
		// Location header stay visible to the caller.
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void aNewTenantStartsOnTheDefaultProductsTrialUntilItEnds() throws Exception {
		var tenant = tenant();
		tenantService.executeAs(tenant, () -> {
			// Inside executeAs the service works on the new tenant: its subscription is the
			// default product, with the expiry 14 days from today set by the trial in setUp.
			var subs = subscriptions.getActiveSubscription();
			assertEquals(product.getUuid(), subs.getSelectedSubscription().getUuid());
			assertEquals(DateUtils.addDays(Utils.today(), 14), subs.getExpires());
			assertTrue(subscriptions.isActive(subs));
			assertTrue(subscriptions.hasActiveSubscription());

			// The widget tells the tenant's administrators of the trial.
			var doc = Jsoup.parse("<div id=\"w\"></div>");
			widget.renderWidget(doc, doc.getElementById("w"));
			// The widget must render an element carrying the text.trialUntil i18n key inside
			// #mySubscription. The page HTML is shown if the check fails.
			assertNotNull(doc.selectFirst("#mySubscription [jad:i18n=text.trialUntil]"), doc.html());

			// The expiry is changed on the returned object without saving, and the very next check
			// already reports no active subscription.
			subs.setExpires(Utils.yesterday());
			assertFalse(subscriptions.hasActiveSubscription());
			return null;
		});
	}

	@Test
	void checkoutGoesToStripeAndAnUnpaidSubscriptionChangesNothing() throws Exception {
		// With no customer id stored, checkout has to create a Stripe customer. Its id is then
		// expected to be written back to the system tenant's subscription.
		subscriptions.getActiveSubscription(tenantService.getSystemTenant()).setCustomerId(null);
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var res = browser.post("/app/api/stripe/subscriptions/checkout", "productSubscription", product.getUuid(), "quantity", "1");
		assertEquals(302, res.statusCode(), res.body());
		var payPage = res.headers().firstValue("Location").orElseThrow();
		assertTrue(payPage.startsWith(stripe.getUrl() + "/pay/"), payPage);
		var session = stripe.objects("checkout.session").get(0);
		assertEquals("subscription", session.get("mode"));
		var customer = stripe.objects("customer").get(0);
		assertEquals(customer.get("id"), subscriptions.getActiveSubscription(tenantService.getSystemTenant()).getCustomerId());

		// Submitting the pay page form finishes checkout without payment. The StripeStandIn
		// answers 303 to the app's success URL, which carries the session id.
		var done = post(payPage, "email=owner%40tenant.example", "Content-Type", "application/x-www-form-urlencoded");
		assertEquals(303, done.statusCode());
		assertTrue(done.headers().firstValue("Location").orElseThrow().endsWith("/app/api/stripe/subscriptions/success/" + session.get("id")));
		// A fixed pause lets the webhook events arrive before the state is checked.
		Thread.sleep(500);
		// Nothing was paid, so the Stripe subscription stays incomplete and the tenant is not
		// marked as subscribing.
		assertEquals("incomplete", stripe.objects("subscription").get(0).get("status"));
		var subs = subscriptions.getActiveSubscription(tenantService.getSystemTenant());
		assertFalse(subs.isSubscribing());

		// Back from Stripe: the return pages lead to the subscribe page.
		var back = browser.get("/app/api/stripe/subscriptions/success/" + session.get("id"));
		assertEquals(302, back.statusCode());
		assertTrue(back.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/subscribe"));
		assertTrue(browser.get("/app/api/stripe/subscriptions/cancel/" + session.get("id")).headers().firstValue("Location")
				.orElseThrow().endsWith("/app/ui/subscribe"));
	}

	@Test
	void theBillingPortalNeedsAStripeSubscription() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var subs = subscriptions.getActiveSubscription(tenantService.getSystemTenant());
		// An empty Stripe id means the tenant has no Stripe subscription. Both paths answer 302,
		// so this case is told apart by no portal session being recorded.
		subs.setStripeId("");
		var refused = browser.post("/app/api/stripe/subscriptions/manage", "productSubscription", product.getUuid());
		assertEquals(302, refused.statusCode());
		assertTrue(stripe.objects("billing_portal.session").isEmpty());

		// With both ids set, a portal session is created for this customer and the redirect goes
		// to the StripeStandIn's portal page.
		subs.setStripeId("sub_test");
		subs.setCustomerId("cus_test");
		var portal = browser.post("/app/api/stripe/subscriptions/manage", "productSubscription", product.getUuid());
		assertEquals(302, portal.statusCode());
		assertTrue(portal.headers().firstValue("Location").orElseThrow().startsWith(stripe.getUrl() + "/portal/"));
		assertEquals("cus_test", stripe.objects("billing_portal.session").get(0).get("customer"));
		// Put back to empty because this is the system tenant's subscription, which later tests
		// use too.
		subs.setStripeId("");
	}

	@Test
	void signedSubscriptionEventsUpdateTheTenantAndForgedOnesAreRefused() throws Exception {
		// The "subscription started" template supplies the mail subject checked at the end of the
		// test.
		template(ActiveSubscriptionServiceImpl.MESSAGE_SUBSCRIPTION_STARTED, "Subscribed to ${subscriptionName}");
		var tenant = tenant();
		var subs = subscriptions.getActiveSubscription(tenant);
		// The event below carries this customer id; it is the only field in the event that ties it
		// to this tenant.
		subs.setCustomerId("cus_" + UUID.randomUUID());
		subscriptions.saveObject(subs);
		// Stripe timestamps are in seconds: 40 × 24 × 3600 = 3,456,000 seconds, or 40 days from
		// now. The expiry check multiplies by 1000 to get back to milliseconds.
		var end = System.currentTimeMillis() / 1000 + 40L * 24 * 3600;
		// A customer.subscription.updated event built by hand: active, quantity 5 on its single
		// item, metadata naming the product, and the library's own API_VERSION.
		var payload = "{\"id\":\"evt_1\",\"object\":\"event\",\"api_version\":\"" + Stripe.API_VERSION
				+ "\",\"type\":\"customer.subscription.updated\",\"data\":{\"object\":{\"id\":\"sub_1\",\"object\":\"subscription\","
				+ "\"status\":\"active\",\"customer\":\"" + subs.getCustomerId() + "\",\"current_period_end\":" + end
				+ ",\"currency\":\"usd\",\"cancel_at_period_end\":false,\"metadata\":{\"productSubscription\":\"" + product.getUuid()
				+ "\"},\"items\":{\"object\":\"list\",\"data\":[{\"id\":\"si_1\",\"object\":\"subscription_item\",\"quantity\":5}]}}}}";
		var url = "http://127.0.0.1:" + port + "/app/api/stripe/subscriptions/webhook";

		// Signed with a different secret, the event is answered with 500, and the tenant keeps an
		// empty Stripe id.
		var forged = post(url, payload, "Stripe-Signature", StripeStandIn.sign(System.currentTimeMillis() / 1000, payload, "whsec_other"));
		assertEquals(500, forged.statusCode());
		assertEquals("", subscriptions.getActiveSubscription(tenant).getStripeId());

		// Signed with SECRET, the same event updates the tenant: the Stripe id, the quantity 5,
		// the expiry from current_period_end, the subscribing flag, and a mail to the owner.
		var signed = post(url, payload, "Stripe-Signature", StripeStandIn.sign(System.currentTimeMillis() / 1000, payload, SECRET));
		assertEquals(200, signed.statusCode());
		var updated = subscriptions.getActiveSubscription(tenant);
		assertEquals("sub_1", updated.getStripeId());
		assertEquals(5L, updated.getQuantity());
		assertEquals(new Date(end * 1000), updated.getExpires());
		assertTrue(updated.isSubscribing());
		assertEquals("Subscribed to " + product.getName(), smtp.to(tenant.getOwnerEmail()).get(0).getSubject());
	}

	@Test
	void theTrialEndingTaskMailsTrialsEndingInThreeDays() throws Exception {
		template(ActiveSubscriptionServiceImpl.MESSAGE_TRIAL_ENDING, "Your trial of ${subscriptionName} ends on ${expiryDate}");
		var tenant = tenant();
		var subs = subscriptions.getActiveSubscription(tenant);
		// Both tenants expire in 3 days. Only the one without a Stripe id is on a trial, so only
		// its owner should be mailed.
		subs.setExpires(DateUtils.addDays(Utils.today(), 3));
		subscriptions.saveObject(subs);
		var paid = tenant();
		var paidSubs = subscriptions.getActiveSubscription(paid);
		paidSubs.setExpires(DateUtils.addDays(Utils.today(), 3));
		paidSubs.setStripeId("sub_paid");
		subscriptions.saveObject(paidSubs);
		// The task is run directly instead of waiting for its schedule.
		trialEndingTask.run();
		assertTrue(smtp.to(tenant.getOwnerEmail()).get(0).getSubject().startsWith("Your trial of " + product.getName()));
		assertTrue(smtp.to(paid.getOwnerEmail()).isEmpty());
	}

	@Test
	void meteredUsageIsReportedToTheSubscriptionsItem() throws Exception {
		// A metered price of 5 per unit is added as a second price next to the product's first,
		// licensed price.
		var metered = Price.create(PriceCreateParams.builder().setCurrency("usd").setUnitAmount(5L).setProduct("prod_test")
				.setRecurring(PriceCreateParams.Recurring.builder().setInterval(PriceCreateParams.Recurring.Interval.MONTH)
						.setUsageType(PriceCreateParams.Recurring.UsageType.METERED).build()).build(),
				RequestOptions.builder().setApiKey("sk_test_saas").build());
		product.setStripePriceIds(List.of(product.getStripePriceIds().iterator().next(), metered.getId()));
		products.saveOrUpdate(product);
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var payPage = browser.post("/app/api/stripe/subscriptions/checkout", "productSubscription", product.getUuid(), "quantity", "1")
				.headers().firstValue("Location").orElseThrow();
		// Submitting the pay page with an empty body still creates the Stripe subscription that
		// the usage is reported against.
		post(payPage, "", "Content-Type", "application/x-www-form-urlencoded");
		var system = tenantService.getSystemTenant();
		var subs = subscriptions.getActiveSubscription(system);
		// Copies the recorded subscription's id onto the system tenant by hand. The finally block
		// resets it even if an assertion fails.
		subs.setStripeId((String) stripe.objects("subscription").get(0).get("id"));
		try {
			// Reports 3 units for the metered price. With the last argument true, exactly one
			// usage record is expected, with quantity 3 and action increment.
			subscriptions.reportUsage(system, 3, new Date(), metered.getId(), true);
			assertEquals(1, stripe.usageRecords().size());
			assertEquals("3", stripe.usageRecords().get(0).get("quantity"));
			assertEquals("increment", stripe.usageRecords().get(0).get("action"));
		} finally {
			subs.setStripeId("");
		}
	}

	@Test
	void theSystemTenantGetsOnlyTheLicencesFeatures() throws Exception {
		// The feature is expected to stay disabled both in the system tenant and in a fresh tenant
		// on the default trial.
		assertFalse(features.isEnabled("test.subscriptionProfessional"));
		tenantService.executeAs(tenant(), () -> {
			assertFalse(features.isEnabled("test.subscriptionProfessional"));
			return null;
		});
		assertNotNull(subscriptions.getActiveSubscription(tenantService.getSystemTenant()));
	}
}
