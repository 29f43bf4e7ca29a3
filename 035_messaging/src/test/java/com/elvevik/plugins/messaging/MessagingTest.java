package com.elvevik.plugins.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.licensing.instances.DeployedInstance;
import com.elvevik.plugins.licensing.instances.DeployedInstanceService;
import com.elvevik.plugins.licensing.products.GenericProduct;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.Vendor;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.twilio.TwilioCatcher;
import com.elvevik.plugins.orders.OrderFixtures;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The messaging relay as deployed instances call it: signed requests, one credit a message, the
 * credit purchase through the checkout and the credits a completed order adds.
 */
@ProgramTest
public class MessagingTest {

	@RegisterExtension
	static TwilioCatcher twilio = new TwilioCatcher();

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	static final ObjectMapper JSON = new ObjectMapper();

	@LocalServerPort
	int port;

	@Autowired
	SingletonObjectDatabase<MessagingConfiguration> messageConfig;

	@Autowired
	DeployedInstanceService instances;

	@Autowired
	TemplateService templateService;

	@Autowired
	TenantAwareObjectDatabase<Currency> currencies;

	@Autowired
	CustomerService customerService;

	Browser admin;

	/**
	 * The signed-in admin saves the provider settings, including one sender number, through the
	 * objects API; the 200 check stops the test early if they are refused.
	 */
	@BeforeEach
	void twilioOn() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertEquals(200, admin.postJson("/app/api/objects/smsProvider", "{\"enabled\":true,\"accountSid\":\"ACtest\","
				+ "\"authToken\":\"secret\",\"messageServiceSid\":\"MGtest\",\"phoneNumbers\":[\"+14155550100\"]}").statusCode());
	}

	@AfterEach
	void twilioOff() throws Exception {
		// Disabling the provider keeps it from staying on for other tests sharing the application.
		admin.postJson("/app/api/objects/smsProvider", "{\"enabled\":false}");
	}

	/**
	 * A deployed instance of that UUID, of a product of a new vendor, with that many credits (null:
	 * none yet) and a current order of the customer (null: none).
	 */
	@SuppressWarnings("unchecked")
	public static DeployedInstance instance(String uuid, Integer credits, Customer customer) {
		// The method is static, so beans are looked up through App rather than through injected
		// fields.
		var templates = App.bean(TemplateService.class);
		var vendor = templates.newObject(Vendor.class);
		vendor.setName("Vendor " + UUID.randomUUID());
		vendor.setCompanyName("Relay Ltd");
		// The raw database type returned here is why the method suppresses unchecked warnings.
		App.bean(TenantAwareObjectDatabase.class).saveOrUpdate(vendor);
		var product = templates.newObject(GenericProduct.class);
		product.setName("Product " + UUID.randomUUID());
		product.setCode("relay");
		product.setProductVendor(vendor);
		App.bean(TenantAwareObjectDatabase.class).saveOrUpdate(product);
		var instance = templates.newObject(DeployedInstance.class);
		instance.setUuid(uuid);
		instance.setName("Server " + uuid);
		instance.setUsername("Owner");
		instance.setEmail("owner-" + uuid + "@customer.example");
		instance.setProduct(product);
		instance.setServices(new ArrayList<>());
		// With null credits no SMSCredits service is attached. The first test shows the relay then
		// creating one, with a quota of 100, on the first send.
		if (credits != null) {
			var sms = new SMSCredits();
			sms.setUuid(UUID.randomUUID().toString());
			sms.setName("Messaging Credits");
			sms.setQuota(credits);
			instance.addService(sms);
		}
		// Only the purchase test passes a customer, which gives the instance a completed order as
		// its current order.
		if (customer != null) {
			var order = templates.newObject(Order.class);
			order.setVendor(vendor);
			order.setCustomer(customer);
			order.setState(OrderState.COMPLETED);
			App.bean(OrderService.class).saveOrUpdate(order);
			instance.setCurrentOrder(new UUIDReference(order.getUuid(), order.getName()));
		}
		App.bean(DeployedInstanceService.class).saveOrUpdate(instance);
		return instance;
	}

	static DeployedInstance newInstance(Integer credits, Customer customer) {
		return instance(UUID.randomUUID().toString(), credits, customer);
	}

	/**
	 * Signs the UTF-8 bytes with Ed25519, using the relay's private key stored base64url-encoded
	 * in the configuration, and returns the signature base64url-encoded. Callers join the signed
	 * fields with a vertical bar and end with the nonce, for example "Your code is
	 * 1234|+447700900101|42" for an SMS. The string must match the posted fields, or the relay
	 * rejects the signature.
	 */
	String sign(String data) {
		var signer = new Ed25519Signer();
		signer.init(true, new Ed25519PrivateKeyParameters(
				Base64.getUrlDecoder().decode(messageConfig.getObject(MessagingConfiguration.class).getPrivateKey()), 0));
		var m = data.getBytes(StandardCharsets.UTF_8);
		signer.update(m, 0, m.length);
		return Base64.getUrlEncoder().encodeToString(signer.generateSignature());
	}

	/**
	 * Posts from a fresh, signed-out browser and always sends nonce 42, so the caller's signed
	 * string must end in |42. Each test uses its own new instance; the replay test shows that a
	 * second identical post for the same instance is refused.
	 */
	JsonNode sms(DeployedInstance instance, String phone, String message, String signature) throws Exception {
		return JSON.readTree(new Browser(port).post("/sms", "message", message, "signature", signature, "nonce", "42",
				"account", instance.getUuid(), "product", "SSHPROXY", "name", "System", "phoneNumber", phone).body());
	}

	/**
	 * Reloads the instance by UUID so the counts reflect what the relay stored, not the object
	 * built in the test.
	 */
	SMSCredits credits(DeployedInstance instance) {
		return instances.getObjectByUUID(instance.getUuid()).getService(SMSCredits.class);
	}

	@Test
	void aSignedSmsTakesOneCreditAndReachesTheProvider() throws Exception {
		var instance = newInstance(null, null);

		var reply = sms(instance, "+447700900101", "Your code is 1234", sign("Your code is 1234|+447700900101|42"));

		assertTrue(reply.get("success").asBoolean(), reply.toString());
		var sent = twilio.standIn().getMessages().get(twilio.standIn().getMessages().size() - 1);
		assertEquals("+447700900101", sent.to());
		assertEquals("Your code is 1234", sent.body());
		// The instance started without credits; the relay created a quota of 100, and this send
		// used one.
		assertEquals(100, credits(instance).getQuota());
		assertEquals(1, credits(instance).getSent());
	}

	@Test
	void anInstanceRegisteredByCallingHomeSendsAnSms() throws Exception {
		var uuid = UUID.randomUUID().toString();
		var code = newInstance(null, null).getProduct().getCode();
		// Calling home with the product code registers an instance under the new UUID, which is
		// then loaded and used to send.
		assertEquals(200, new Browser(port).post("/app/api/register", "uuid", uuid, "productCode", code, "companyName",
				"Home Ltd", "userName", "Ann", "userEmail", "ann@home.example").statusCode());

		var reply = sms(instances.getObjectByUUID(uuid), "+447700900109", "Hello", sign("Hello|+447700900109|42"));
		assertTrue(reply.get("success").asBoolean(), reply.toString());
	}

	@Test
	void aBadSignatureIsRefused() throws Exception {
		var instance = newInstance(10, null);
		var before = twilio.standIn().getMessages().size();

		// The signature covers 1234 while the posted message says 9999, so verification fails.
		var reply = sms(instance, "+447700900102", "Your code is 9999", sign("Your code is 1234|+447700900102|42"));

		assertFalse(reply.get("success").asBoolean());
		assertEquals("Invalid signature", reply.get("message").asText());
		// Counting before and after proves nothing reached the provider and no credit was used.
		assertEquals(before, twilio.standIn().getMessages().size());
		assertEquals(0, credits(instance).getSent());
	}

	@Test
	void aRepeatedSignedSmsIsRefusedAndTakesNoSecondCredit() throws Exception {
		var instance = newInstance(10, null);
		var signature = sign("Once|+447700900107|42");
		assertTrue(sms(instance, "+447700900107", "Once", signature).get("success").asBoolean());
		var before = twilio.standIn().getMessages().size();

		// The same fields and signature, and so the same nonce, as the successful first send.
		var reply = sms(instance, "+447700900107", "Once", signature);

		assertFalse(reply.get("success").asBoolean());
		assertEquals("Replayed request", reply.get("message").asText());
		assertEquals(before, twilio.standIn().getMessages().size());
		assertEquals(1, credits(instance).getSent());
	}

	@Test
	void withoutCreditNothingIsSentAndTheOwnerIsToldOnceADay() throws Exception {
		var instance = newInstance(0, null);
		var before = twilio.standIn().getMessages().size();

		// Two sends with a quota of 0: both answer success but neither is delivered, and the owner
		// receives only one quota mail.
		for (int i = 0; i < 2; i++) {
			var reply = sms(instance, "+447700900103", "Code " + i, sign("Code " + i + "|+447700900103|42"));
			assertTrue(reply.get("success").asBoolean(), "the code answers success while skipping the send");
		}

		assertEquals(before, twilio.standIn().getMessages().size());
		assertEquals(0, credits(instance).getSent());
		var mails = smtp.to(instance.getEmail());
		assertEquals(1, mails.size());
		assertTrue(mails.get(0).getSubject().endsWith("Messaging Quota Exceeded"), mails.get(0).getSubject());
	}

	@Test
	void lowCreditWarnsTheOwnerAndStillSends() throws Exception {
		// Starting from 25 credits, one send leaves 24; the message still goes out and the owner
		// is mailed a warning.
		var instance = newInstance(25, null);

		var reply = sms(instance, "+447700900104", "Low", sign("Low|+447700900104|42"));

		assertTrue(reply.get("success").asBoolean());
		assertEquals("Low", twilio.standIn().getMessages().get(twilio.standIn().getMessages().size() - 1).body());
		assertEquals(24, credits(instance).getRemaining());
		assertTrue(smtp.to(instance.getEmail()).get(0).getSubject().endsWith("Messaging Credits"));
	}

	@Test
	void aCallGoesThroughTwilioForOneCredit() throws Exception {
		var instance = newInstance(5, null);
		// Call fields are signed in this order: hello, message, code, phone number, hangup, then
		// the nonce.
		var signature = sign("Hello|Your code is|1 2 3|+442071838755|Goodbye|42");

		var reply = JSON.readTree(new Browser(port).post("/call", "hello", "Hello", "message", "Your code is", "code", "1 2 3",
				"hangup", "Goodbye", "signature", signature, "nonce", "42", "account", instance.getUuid(), "product",
				"SSHPROXY", "name", "System", "phoneNumber", "+442071838755").body());

		assertTrue(reply.get("success").asBoolean(), reply.toString());
		var call = twilio.standIn().getCalls().get(twilio.standIn().getCalls().size() - 1);
		assertEquals("+442071838755", call.to());
		assertEquals(1, credits(instance).getSent());
	}

	@Test
	void anEmailIsRelayedUnlessItsAddressIsBlocked() throws Exception {
		var instance = newInstance(5, null);
		// An e-mail signs only the subject, the body and the nonce; the recipient address is not
		// covered.
		var signature = sign("Your code|Code 5678|42");

		var reply = JSON.readTree(new Browser(port).post("/email", "subject", "Your code", "body", "Code 5678", "signature",
				signature, "nonce", "42", "account", instance.getUuid(), "name", "System", "product", "SSHPROXY",
				"emailAddresses", "user@customer.example").body());
		assertTrue(reply.get("success").asBoolean(), reply.toString());
		assertEquals("Your code", smtp.to("user@customer.example").get(0).getSubject());

		// The address is blocked in mixed case and later sent to in lower case, so the refusal
		// below shows that blocking ignores case.
		assertTrue(JSON.readTree(new Browser(port).get("/block/Blocked@Customer.example").body()).get("success").asBoolean());
		reply = JSON.readTree(new Browser(port).post("/email", "subject", "Your code", "body", "Code 5678", "signature",
				sign("Your code|Code 5678|43"), "nonce", "43", "account", instance.getUuid(), "name", "System", "product", "SSHPROXY",
				"emailAddresses", "blocked@customer.example").body());
		assertFalse(reply.get("success").asBoolean());
		assertTrue(reply.get("message").asText().contains("is blocked"), reply.toString());
		assertTrue(smtp.to("blocked@customer.example").isEmpty());
		// Only the delivered e-mail used a credit; the blocked one used none.
		assertEquals(1, credits(instance).getSent());
	}

	@Test
	void theAccountShowsItsCreditsAndWhereToBuyMore() throws Exception {
		var instance = newInstance(40, null);

		// Account requests sign the instance UUID, the name and the nonce.
		var reply = JSON.readTree(new Browser(port).post("/account", "signature", sign(instance.getUuid() + "|System|42"),
				"nonce", "42", "account", instance.getUuid(), "product", "SSHPROXY", "name", "System").body());

		assertEquals(40, reply.get("resource").get("quota").asInt());
		assertEquals(0, reply.get("resource").get("sent").asInt());
		assertEquals("http://127.0.0.1:" + port + "/smsPurchase", reply.get("message").asText());
	}

	@Test
	void boughtCreditsAreAddedWhenTheOrderCompletes() throws Exception {
		OrderFixtures.defaultCurrency(currencies, templateService);
		// The purchase runs at a credit price of 0, and the checkout below goes straight from the
		// review page to the session page with no payment step.
		assertEquals(200, admin.postJson("/app/api/objects/messagingConfig", "{\"creditPrice\":0}").statusCode());
		var customer = OrderFixtures.buyer(customerService);
		var instance = newInstance(10, customer);
		var buyer = new Browser(port);

		// Buying 500 credits from an anonymous browser redirects to a checkout review page
		// identified by a 36-character UUID.
		HttpResponse<String> purchase = buyer.get("/smsPurchase?quantity=500&returnTo=/app/ui/dashboard&account=" + instance.getUuid());
		var review = purchase.headers().firstValue("Location").orElseThrow();
		assertTrue(review.matches(".*/app/ui/checkout-review/[0-9a-f-]{36}"), review);
		assertEquals(200, buyer.get(review.replaceAll("^http://[^/]+", "")).statusCode());
		// Swapping checkout-review for checkout-session in the same path completes the checkout,
		// which redirects back to returnTo.
		var session = buyer.get(review.replaceAll("^http://[^/]+", "").replace("checkout-review", "checkout-session"));
		assertEquals("/app/ui/dashboard", session.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", ""));

		// The 10 existing credits plus the 500 bought give a quota of 510, with nothing sent.
		assertEquals(510, credits(instance).getQuota());
		assertEquals(0, credits(instance).getSent());
	}

	@Test
	void chartsCountTheMessagesSent() throws Exception {
		var instance = newInstance(5, null);
		sms(instance, "+447700900106", "Chart", sign("Chart|+447700900106|42"));

		// The daily chart must have at least 30 bars, and their values summed must include this
		// test's send.
		var daily = JSON.readTree(admin.get("/app/api/messaging/chart/SMS").body()).get("resource");
		assertTrue(daily.size() >= 30, daily.toString());
		long sent = 0;
		for (var bar : daily) {
			sent += bar.get("value").asLong();
		}
		assertTrue(sent >= 1, daily.toString());
		var hourly = JSON.readTree(admin.get("/app/api/messaging/detail/EMAIL").body()).get("resource");
		// The hourly EMAIL detail must hold at least one entry per hour for 30 days, 720 in all.
		assertTrue(hourly.size() >= 30 * 24, String.valueOf(hourly.size()));
	}

	@Test
	void theDashboardShowsTheMessagingChartsAndTheSettingsPageIsRefusedWhileUnlicensed() throws Exception {
		var dashboard = admin.get("/app/ui/dashboard").body();
		assertTrue(dashboard.contains("id=\"messagingChart\""));
		assertTrue(dashboard.contains("id=\"messagingDetailChart\""));
		assertTrue(dashboard.contains("name=\"messageType\""));
		assertEquals("Messages per day", org.jsoup.Jsoup.parse(dashboard).selectFirst("#widget-messagingChart .card-header").text());

		// Without a licence, the messaging settings page redirects to the dashboard instead of
		// showing.
		assertEquals("/app/ui/dashboard", admin.get("/app/ui/config/messagingConfig").headers().firstValue("Location")
				.orElse("").replaceAll("^http://[^/]+", ""));
		var config = messageConfig.getObject(MessagingConfiguration.class);
		// The configuration already holds a public key, and its initial quota of 100 matches the
		// quota that instances without credits receive.
		assertFalse(config.getPublicKey().isBlank());
		assertEquals(100, config.getInitialQuota());
	}
}
