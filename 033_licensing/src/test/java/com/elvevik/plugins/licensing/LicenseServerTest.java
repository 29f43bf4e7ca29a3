/*
 * Drives the licensing plugin end to end against the running program on its random port. Most
 * tests start from product, which saves a new vendor and a licensed product with its own ed25519
 * key pair. They then add customers and orders through the services and call the endpoints with
 * Browser, either anonymously or signed in as admin. Completing an order with
 * orderService.completeOrder issues its licences, and assertSignedBy rebuilds a key's signed bytes
 * to prove that the product's private key signed it. Pages refused while the program is unlicensed
 * are checked for their redirect and then run through their extender, through reflection, or
 * through MockMvc with an account's session. Local HTTP servers and a local Stripe server serve
 * remote calls and are stopped in finally blocks.
 */
package com.elvevik.plugins.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.conversations.Conversation;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.forms.FormEvent;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.keys.AuthorizedKeyService;
import com.elvevik.plugins.licensing.conversations.EvaluationConversationStarter;
import com.elvevik.plugins.licensing.conversations.InstanceConversationStarter;
import com.elvevik.plugins.licensing.instances.DeleteInstancesJob;
import com.elvevik.plugins.licensing.instances.DeployedInstance;
import com.elvevik.plugins.licensing.instances.DeployedInstanceService;
import com.elvevik.plugins.licensing.products.Edition;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.NewInstancePolicy;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.Term;
import com.elvevik.plugins.licensing.renewals.ExistingOrder;
import com.elvevik.plugins.licensing.renewals.ExistingOrderService;
import com.elvevik.plugins.licensing.renewals.ProcessAutomaticOrderChangesJob;
import com.elvevik.plugins.licensing.renewals.ProcessTrialsJob;
import com.elvevik.plugins.licensing.renewals.RenewalsNotificationJob;
import com.elvevik.plugins.licensing.versions.ReleaseService;
import com.elvevik.plugins.licensing.versions.ReleaseVersion;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.OrderUtils;
import com.elvevik.plugins.orders.Vendor;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.plugins.orders.OrderFixtures;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The licence server: instances calling home, keys fetched by a signed request, licences issued
 * when an order completes (also from an evaluation form) and downloaded, prices, quotes, purchases
 * and renewals, free and evaluation checkout, instances' cancellation and clean-up, releases.
 */
@ProgramTest
class LicenseServerTest {

	/**
	 * One shared mapper reads every JSON response; most endpoints put their payload under a
	 * resource field.
	 */
	static final ObjectMapper JSON = new ObjectMapper();

	@LocalServerPort
	int port;

	@Autowired
	TemplateService templateService;

	@Autowired
	ProductGroupService productService;

	@Autowired
	LicenseService licenseService;

	@Autowired
	DeployedInstanceService instanceService;

	@Autowired
	OrderService orderService;

	@Autowired
	CurrencyService currencyService;

	@Autowired
	CustomerService customerService;

	@Autowired
	CRMUserDatabase accounts;

	@Autowired
	AuthorizedKeyService keyService;

	@Autowired
	TenantAwareObjectDatabase<Vendor> vendors;

	@Autowired
	TenantAwareObjectDatabase<DeployedInstance> instances;

	@Autowired
	EventService eventService;

	@Autowired
	PermissionService permissionService;

	@Autowired
	DeleteInstancesJob deleteInstancesJob;

	@Autowired
	com.elvevik.plugins.licensing.conversations.ConversationPageExtender conversationExtender;

	@Autowired
	org.springframework.web.context.WebApplicationContext context;

	@Autowired
	com.elvevik.api.servlet.RequestFilter requestFilter;

	@Autowired
	com.elvevik.api.tenant.TenantService tenantService;

	/**
	 * Static so one catcher spans the class; tests read the mail the program sent by recipient
	 * address.
	 */
	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@Autowired
	ReleaseService releaseService;

	@Autowired
	RenewalsNotificationJob renewalNotificationJob;

	@Autowired
	ProcessTrialsJob trialsJob;

	@Autowired
	TenantAwareObjectDatabase<com.elvevik.plugins.templates.MessageTemplate> messageTemplates;

	@Autowired
	com.elvevik.plugins.licensing.versions.SnapshotTimestampUpdateJob snapshotJob;

	@Autowired
	com.elvevik.plugins.email.EmailNotificationService emailService;

	@Autowired
	ProcessAutomaticOrderChangesJob renewalsJob;

	@Autowired
	com.elvevik.plugins.licensing.renewals.ProcessRenewalsJob olderRenewalsJob;

	@Autowired
	ExistingOrderService existingOrders;

	@Autowired
	TenantAwareObjectDatabase<InstanceConversationStarter> starters;

	@Autowired
	TenantAwareObjectDatabase<Conversation> conversations;

	@Autowired
	QueueService queues;

	@Autowired
	TenantAwareObjectDatabase<Currency> currencies;

	@Autowired
	com.elvevik.api.ui.PageCache pageCache;

	@Autowired
	com.elvevik.plugins.licensing.products.OrderPageExtener orderPageExtender;

	@Autowired
	TenantAwareObjectDatabase<com.elvevik.plugins.orders.stripe.StripeAccount> stripeAccounts;

	/**
	 * A licensed product with its own key pair: edition PRO, the evaluation term EVAL (one month,
	 * the default term) and the yearly term YEAR; the price script charges 100 a unit.
	 */
	record Product(LicensedProduct product, SshKeyPair keys) {
	}

	/**
	 * Each call saves a new vendor and a new product whose code is W plus the first eight
	 * characters of a random UUID in upper case, such as W1A2B3C4, so products from different
	 * tests do not share codes. The free and evaluation codes use the order form
	 * code/TERM/EDITION/quantity, the same form generateOrder takes below; the price and
	 * user-price endpoints instead take code/EDITION/TERM with edition first.
	 */
	Product product(NewInstancePolicy policy) throws Exception {
		OrderFixtures.defaultCurrency(currencies, templateService);
		var vendor = templateService.newObject(Vendor.class);
		vendor.setName("Vendor " + UUID.randomUUID());
		vendor.setCompanyName("Seller Ltd");
		vendor.setFooterText("Seller Ltd");
		vendor.setPaymentText("Pay by transfer");
		vendors.saveOrUpdate(vendor);

		// The product stores the private half as formatted text with no passphrase; the pair is
		// also returned so tests can check signatures with the public half.
		var keys = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var product = templateService.newObject(LicensedProduct.class);
		var code = "W" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		product.setName("Widget Server " + code);
		product.setCode(code);
		product.setProductVendor(vendor);
		product.setDescription("${product} ");
		product.setUnitDescription("Users");
		product.setMinimumQuantity(1);
		product.setPrivateKey(SshKeyUtils.getFormattedKey(keys, null));
		product.setFormat(KeyFormat.DEFAULT);
		product.setMarker("WIDGET");
		product.setVendor("Seller Ltd");
		product.setNewPolicy(policy);
		product.setFreeCode(code + "/YEAR/PRO/1");
		product.setEvaluationCode(code + "/EVAL/PRO/1");
		// 100 per unit: 5 units cost 500, 3 cost 300 and 2 cost 200, the figures the price, quote
		// and purchase tests rely on.
		product.setCalculationScript("return 100L * quantity;");
		product.setDownloadInformation("Widget Server downloads");
		product.setInstanceReporting(true);
		var edition = templateService.newObject(Edition.class);
		edition.setName("Professional");
		edition.setCode("PRO");
		edition.setDescription("Professional ");
		// The comments line of a key comes from this template: a quantity of 5 with unit Users
		// gives 5 Users, which assertSignedBy expects for orders.
		edition.setCommentsTemplate("${quantity} ${unitDescription}");
		edition.setLicenseType(4);
		edition.setChargable(true);
		edition.setWeight(0);
		edition.setDisplayPoa(false);
		edition.setDisplayHtml("<p>Everything</p>");
		product.setEditions(new ArrayList<>(List.of(edition)));
		var eval = templateService.newObject(Term.class);
		eval.setName("Evaluation");
		eval.setCode("EVAL");
		eval.setDescription("");
		// EVAL is the default term, one month of licence and support with a renewal rate of 0 and
		// no chargeable flag; YEAR lasts twelve months, is chargeable and renews at 100%, so an
		// imported order of 5 units renews at 500.
		eval.setLicenseTerm(1);
		eval.setSupportTerm(1);
		eval.setComments("Evaluation");
		eval.setDefaultTerm(true);
		eval.setRenewalRate(0d);
		eval.setWeight(0);
		var year = templateService.newObject(Term.class);
		year.setName("Annual");
		year.setCode("YEAR");
		year.setDescription("for one year");
		year.setLicenseTerm(12);
		year.setSupportTerm(12);
		year.setRenewalRate(100d);
		year.setWeight(1);
		year.setChargable(true);
		year.setMultiplier(1d);
		year.setDisplayText("Billed yearly");
		product.setTerms(new ArrayList<>(List.of(eval, year)));
		// The edition and both terms are saved with the product in this one call.
		productService.saveOrUpdate(product);
		return new Product(product, keys);
	}

	Customer customer() {
		// A new buyer from the shared order fixtures for each call, so customers never share
		// orders between tests.
		return OrderFixtures.buyer(customerService);
	}

	/**
	 * A gratis order for a year of the product, completed as the gratis checkout completes one.
	 */
	Order completedOrder(LicensedProduct product, Customer customer) throws Exception {
		// Purchase code code/YEAR/PRO/5 is five users of edition PRO for the YEAR term at price 0;
		// the last argument, 1, is the order quantity, and the two-unit order below shows that it
		// sets how many licences completion issues.
		var order = licenseService.generateOrder(product.getCode() + "/YEAR/PRO/5", 0d, customer, OrderState.QUOTED,
				currencyService.getDefaultCurrency(), false, 1L);
		orderService.saveOrUpdate(order);
		orderService.completeOrder(order, "Not Charged", List.of(), false, true, false, false);
		// Reloaded so the asserted state is the stored one after completion, not the state held by
		// the local object.
		var completed = orderService.getObjectByUUID(order.getUuid());
		assertEquals(OrderState.COMPLETED, completed.getState());
		return completed;
	}

	Browser signedIn() throws Exception {
		// Each call opens a new browser and signs the admin in again, so sessions are never shared
		// between requests of different helpers.
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		return browser;
	}

	/**
	 * Checks the key's signature with the product's public key: the signed fields in their order,
	 * then the start, end and support dates that precede the signature in the key's hex lines.
	 */
	static void assertSignedBy(SshKeyPair keys, String key, String product, String vendor, String comments,
			String licensee, int type, String description) throws Exception {
		// Hex lines are gathered from the second-to-last line upwards, skipping the last line,
		// until a line is not upper-case hex or the first line is reached; each is inserted at the
		// front, so the hex keeps its order in the key.
		var hex = new StringBuilder();
		var lines = key.split("\r\n");
		for (int i = lines.length - 2; i > 0 && lines[i].matches("[0-9A-F]+"); i--) {
			hex.insert(0, lines[i]);
		}
		// The decoded bytes begin with three 8-byte dates and end with the signature: 100 bytes,
		// for example, would hold 24 bytes of dates and 76 of signature.
		var bytes = ByteBuffer.wrap(HexFormat.of().parseHex(hex.toString().toLowerCase()));
		// The fields are written in the order the signature covers: product, vendor, comments and
		// licensee as length-prefixed strings, the type as a 4-byte int, the description, then the
		// three dates read from the key itself.
		var data = new ByteArrayWriter();
		data.writeString(product);
		data.writeString(vendor);
		data.writeString(comments);
		data.writeString(licensee);
		data.writeInt(type);
		data.writeString(description);
		data.writeUINT64(bytes.getLong());
		data.writeUINT64(bytes.getLong());
		data.writeUINT64(bytes.getLong());
		var signature = new byte[bytes.remaining()];
		bytes.get(signature);
		assertTrue(keys.getPublicKey().verifySignature(signature, data.toByteArray()), key);
		// A freshly generated key must fail on the same bytes, which shows that the check accepts
		// only the product's key and not any signature.
		var other = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		assertFalse(other.getPublicKey().verifySignature(signature, data.toByteArray()));
	}

	@Test
	void aNewInstanceCallsHomeAndGetsAnEvaluationKeySignedWithTheProductsKey() throws Exception {
		var p = product(NewInstancePolicy.ISSUE_EVALUATION);
		var uuid = UUID.randomUUID().toString();
		// Registration needs no sign-in; the resource in the response carries the evaluation flag
		// and the licence key.
		var res = new Browser(port).post("/app/api/register", "uuid", uuid, "productCode", p.product().getCode(), "companyName",
				"Acme Ltd", "userName", "Ann", "userEmail", "ann@acme.example");
		assertEquals(200, res.statusCode(), res.body());
		var view = JSON.readTree(res.body()).path("resource");
		assertTrue(view.path("evaluation").asBoolean(), res.body());
		var key = view.path("licenseKey").asText();
		assertTrue(key.startsWith("----BEGIN WIDGET LICENSE----") && key.contains("Licensee       : Acme Ltd"), key);
		// A key issued on call home has Evaluation as both comments and description and type 256,
		// unlike the type 4 of a key issued for an order.
		assertSignedBy(p.keys(), key, p.product().getName(), "Seller Ltd", "Evaluation", "Acme Ltd", 256, "Evaluation");

		var instance = instanceService.getObjectByUUID(uuid);
		assertEquals(key, instance.getLicenseKey());
		// A second call keeps the key it was given.
		var again = new Browser(port).post("/app/api/register", "uuid", uuid, "productCode", p.product().getCode(), "companyName",
				"Acme Ltd", "userName", "Ann", "userEmail", "ann@acme.example");
		assertEquals(key, JSON.readTree(again.body()).path("resource").path("licenseKey").asText());
		// An unknown product is refused.
		var unknown = new Browser(port).post("/app/api/register", "uuid", uuid, "productCode", "NOSUCH", "companyName", "Acme Ltd",
				"userName", "Ann", "userEmail", "ann@acme.example");
		// Only a non-200 status is asserted, so any error status passes.
		assertNotEquals(200, unknown.statusCode());
	}

	@Test
	void aCompletedOrderIssuesALicenceThatDownloads() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		var order = completedOrder(p.product(), customer);

		// An order quantity of 1 gives exactly one licence for the order.
		var licenses = new ArrayList<>(licenseService.getLicensesForOrder(order));
		assertEquals(1, licenses.size());
		var license = licenses.get(0);
		assertEquals(p.product().getCode() + "/YEAR/PRO/5", license.getPurchaseCode());
		assertFalse(license.getEvaluation());
		// A yearly licence shows a real expiry date, not the Never that a licence without an end
		// would show.
		assertTrue(license.getKey().contains("License Expires: ") && !license.getKey().contains("License Expires: Never"));
		assertSignedBy(p.keys(), license.getKey(), p.product().getName(), "Seller Ltd", "5 Users", customer.getName(), 4,
				"Professional");

		var browser = signedIn();
		// A single licence is downloaded as text, with a Content-Disposition naming the file after
		// the order.
		var download = browser.get("/app/api/download/license/" + license.getUuid());
		assertEquals(200, download.statusCode());
		assertEquals(license.getKey(), download.body());
		assertEquals("attachment; filename=\"license-" + order.getName() + ".txt\"",
				download.headers().firstValue("Content-Disposition").orElseThrow());
		// With one licence, the whole-order download returns that key's text and not an archive.
		var byOrder = browser.get("/app/api/download/order/" + order.getUuid());
		assertEquals(license.getKey(), byOrder.body());

		// An order for two units has two licences, downloaded together as a zip.
		var two = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 0d, customer, OrderState.QUOTED,
				currencyService.getDefaultCurrency(), false, 2L);
		orderService.saveOrUpdate(two);
		orderService.completeOrder(two, "Not Charged", List.of(), false, true, false, false);
		var keys = licenseService.getLicensesForOrder(two).stream().map(License::getKey).toList();
		assertEquals(2, keys.size());
		// Sent with the JDK's own client to read the body as raw bytes, since the zip is binary;
		// the request carries no session.
		var zip = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
				"http://127.0.0.1:" + port + "/app/api/download/order/" + two.getUuid())).build(),
				java.net.http.HttpResponse.BodyHandlers.ofByteArray()).body();
		var entries = new ArrayList<String>();
		try (var in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				entries.add(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
			}
		}
		// Compared as sets, since entry names and their order in the zip are not checked, only the
		// key texts.
		assertEquals(new java.util.HashSet<>(keys), new java.util.HashSet<>(entries));
	}

	@Test
	void theLatestKeyIsGivenForARequestSignedWithTheAccountsKey() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		var license = licenseService.getLicensesForOrder(completedOrder(p.product(), customer)).iterator().next();
		// The account belongs to the customer holding the licence, and its imported key is the one
		// that signs the request.
		var user = new CRMUser();
		user.setName("Bo Buyer");
		user.setEmail("bo@" + customer.getUuid() + ".example");
		user.setCustomer(customer);
		accounts.updateUser(user);
		var userKeys = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		keyService.importAuthorizedKey(userKeys.getPublicKey(), "laptop", user);
		var fingerprint = userKeys.getPublicKey().getFingerprint();

		var uuid = UUID.randomUUID().toString();
		// The current time serves as the nonce; the server recomputes the signed bytes from the
		// posted nonce, so a changed nonce breaks the signature.
		var nonce = System.currentTimeMillis();
		// Signed bytes: instance UUID, username, email address and key fingerprint as
		// length-prefixed strings, then the nonce as an unsigned 64-bit value; the request posts
		// these fields separately and the server must rebuild them in this order.
		var message = new ByteArrayWriter();
		message.writeString(uuid);
		message.writeString(user.getUsername());
		message.writeString(user.getEmail());
		message.writeString(fingerprint);
		message.writeUINT64(nonce);
		// Plain standard Base64 over the raw signature from the private key, unlike the URL-safe
		// wire-format value that KeyServerTest's sign builds.
		var signature = Base64.getEncoder().encodeToString(userKeys.getPrivateKey().sign(message.toByteArray()));

		var res = new Browser(port).post("/app/api/license/latest", "uuid", uuid, "productCode", p.product().getCode(),
				"companyName", customer.getName(), "userName", user.getUsername(), "userEmail", user.getEmail(), "fingerprint",
				fingerprint, "nonce", String.valueOf(nonce), "signature", signature);
		assertEquals(200, res.statusCode(), res.body());
		// The body is the bare key text of the account customer's latest licence, the one just
		// issued.
		assertEquals(license.getKey(), res.body());

		// Signed by another key, or for another nonce, it is refused.
		var other = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var forged = Base64.getEncoder().encodeToString(other.getPrivateKey().sign(message.toByteArray()));
		var refused = new Browser(port).post("/app/api/license/latest", "uuid", uuid, "productCode", p.product().getCode(),
				"companyName", customer.getName(), "userName", user.getUsername(), "userEmail", user.getEmail(), "fingerprint",
				fingerprint, "nonce", String.valueOf(nonce), "signature", forged);
		// The signature of another key over the same bytes is refused with 403.
		assertEquals(403, refused.statusCode());
		var replayed = new Browser(port).post("/app/api/license/latest", "uuid", uuid, "productCode", p.product().getCode(),
				"companyName", customer.getName(), "userName", user.getUsername(), "userEmail", user.getEmail(), "fingerprint",
				fingerprint, "nonce", String.valueOf(nonce + 1), "signature", signature);
		// The nonce is raised by one while the old signature is kept, so the bytes the server
		// rebuilds no longer match and the request gets 403.
		assertEquals(403, replayed.statusCode());

		// Mail to the product's customers reaches the account.
		emailService.sendEmail("News of " + p.product().getCode(), "News", new com.elvevik.plugins.email.RecipientHolder[] {
				new com.elvevik.plugins.email.RecipientHolder("Customers", p.product().getCode() + "@customers.product") }, false);
		assertEquals("News of " + p.product().getCode(), smtp.to(user.getEmail()).get(0).getSubject());
	}

	@Test
	void aPriceAndAQuoteCarryTheSignatureOfTheirPrice() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var browser = signedIn();
		// The price endpoint takes code/PRO/YEAR, edition before term; 5 units at 100 give 500.
		var res = browser.get("/app/api/price?productCode=" + p.product().getCode() + "/PRO/YEAR&quantity=5&currency=GBP");
		assertEquals(200, res.statusCode(), res.body());
		JsonNode price = JSON.readTree(res.body()).path("resource");
		assertEquals(500, price.path("price").asLong(), res.body());
		var gbp = currencyService.getCurrency("GBP");
		// The signature covers code/PRO/YEAR/5, the GBP currency and 500, so a change to the
		// price, quantity or currency gives a different signature; the purchase test depends on
		// this.
		assertEquals(OrderUtils.generateSignature(p.product().getCode() + "/PRO/YEAR/5", gbp, 500d), price.path("signature").asText());

		// The quote endpoint takes the product's and currency's UUIDs with separate edition and
		// term; empty customer and reseller values are accepted.
		var quote = browser.get("/app/api/quote?product=" + p.product().getUuid() + "&edition=PRO&term=YEAR&quantity=3&currency="
				+ gbp.getUuid() + "&customer=&reseller=");
		var quoted = JSON.readTree(quote.body());
		assertTrue(quoted.path("success").asBoolean(), quote.body());
		assertEquals(300, quoted.path("price").path("price").asLong());
		// The quoted code is in order form code/TERM/EDITION/quantity: 3 units at 100 give 300.
		assertEquals(p.product().getCode() + "/YEAR/PRO/3", quoted.path("price").path("productCode").asText());
	}

	@Test
	void freeAndEvaluationCheckoutStartWithAZeroPriceOrder() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var browser = signedIn();
		// setupFree creates the order and redirects to its checkout review page, with the order's
		// UUID as the last path segment.
		var free = browser.get("/app/api/setupFree/" + p.product().getCode());
		assertEquals(302, free.statusCode(), free.body());
		var location = free.headers().firstValue("Location").orElseThrow();
		assertTrue(location.contains("/app/ui/checkout-review/"), location);
		// The UUID is everything after the last slash of the Location header.
		Order order = orderService.getObjectByUUID(location.substring(location.lastIndexOf('/') + 1));
		assertEquals(OrderState.CHECKOUT, order.getState());
		assertEquals(0d, order.getTotal());
		assertEquals("Free License", order.getCustomerReference());
		// The free order's single item uses the product's free code, and its total is 0.
		assertEquals(p.product().getFreeCode(), order.getItems().iterator().next().getProductCode());

		var eval = browser.get("/app/api/setupEval/" + p.product().getCode());
		assertEquals(302, eval.statusCode(), eval.body());
		var evalOrder = orderService.getObjectByUUID(
				eval.headers().firstValue("Location").orElseThrow().replaceAll(".*/", ""));
		assertEquals("Evaluation License", evalOrder.getCustomerReference());
	}

	@Test
	void anOrderForAnInstanceGivesItTheKeyAndItsCancellationMarksItCancelled() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var uuid = UUID.randomUUID().toString();
		// With DO_NOTHING the registered instance has no key yet, so the key asserted below can
		// only come from the order.
		new Browser(port).post("/app/api/register", "uuid", uuid, "productCode", p.product().getCode(), "companyName", "Acme Ltd",
				"userName", "Ann", "userEmail", "ann@acme.example");
		var order = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 0d, customer(), OrderState.QUOTED,
				currencyService.getDefaultCurrency(), false, 1L);
		// Adding the instance's UUID to the order's references ties the two; on completion the
		// instance receives the licence key and the order as its current one.
		order.getReferences().add(uuid);
		orderService.saveOrUpdate(order);
		orderService.completeOrder(order, "Not Charged", List.of(), false, true, false, false);

		var license = licenseService.getLicensesForOrder(order).iterator().next();
		var instance = instanceService.getObjectByUUID(uuid);
		assertEquals(license.getKey(), instance.getLicenseKey());
		assertEquals(order.getUuid(), instance.getCurrentOrder().getUuid());
		assertFalse(instance.isCancelled());

		// Cancelling the stored order marks the referenced instance cancelled.
		orderService.cancelOrder(orderService.getObjectByUUID(order.getUuid()), false);
		assertTrue(instanceService.getObjectByUUID(uuid).isCancelled());
	}

	@Test
	void instancesUnseenForThirtyDaysAreDeletedAndGetNoNewEvaluation() throws Exception {
		var p = product(NewInstancePolicy.ISSUE_EVALUATION);
		var uuid = UUID.randomUUID().toString();
		var instance = new DeployedInstance();
		instance.setUuid(uuid);
		instance.setName("Old Ltd");
		instance.setProduct(p.product());
		// Last contact 31 days ago, past the thirty days; 31L keeps the product a long, because 31
		// × 24 × 3600 × 1000 is 2,678,400,000, more than an int holds.
		instance.setLastContact(new java.util.Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
		instances.saveOrUpdate(instance);

		deleteInstancesJob.execute();
		// The job removed the stored instance entirely, not just flagged it.
		assertEquals(0, instances.count(DeployedInstance.class, SearchField.eq("uuid", uuid)));

		var res = new Browser(port).post("/app/api/register", "uuid", uuid, "productCode", p.product().getCode(), "companyName",
				"Old Ltd", "userName", "Ann", "userEmail", "ann@old.example");
		assertEquals(200, res.statusCode(), res.body());
		// Registering the deleted UUID again succeeds but returns no key, although the product's
		// policy issues evaluations, so no second evaluation is given to that UUID.
		assertEquals("", JSON.readTree(res.body()).path("resource").path("licenseKey").asText(""));
	}

	@Test
	void anEvaluationFormIssuesOneEvaluationPerAddress() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		// The starter is never saved; the form event carries it straight to the listener.
		var starter = templateService.newObject(EvaluationConversationStarter.class);
		starter.setName("Evaluate " + p.product().getCode());
		starter.setProduct(p.product());
		starter.setSendEvaluationKey(true);
		var email = "eve@" + UUID.randomUUID() + ".example";
		// createUser gives the new account a customer of its own, and that customer receives the
		// evaluation licence.
		var user = (CRMUser) accounts.createUser("Eve", email, "Eve Ltd");

		// Published as the account, so the starter issues the evaluation to that account's
		// customer; its comments read 1 Users from the evaluation code's quantity of 1.
		permissionService.as(user, () -> eventService.publishEvent(new FormEvent(starter, null)));
		var licenses = licenseService.getLicensesForCustomer(user.getCustomer());
		assertEquals(1, licenses.size());
		var license = licenses.iterator().next();
		assertEquals(p.product().getEvaluationCode(), license.getPurchaseCode());
		assertSignedBy(p.keys(), license.getKey(), p.product().getName(), "Seller Ltd", "1 Users", "Eve Ltd", 4, "Professional");

		// A second form from the same account throws an IllegalStateException saying already
		// evaluated, and the customer still holds one licence.
		var again = assertThrows(IllegalStateException.class,
				() -> permissionService.as(user, () -> eventService.publishEvent(new FormEvent(starter, null))));
		assertTrue(again.getMessage().contains("already evaluated"), again.getMessage());
		assertEquals(1, licenseService.getLicensesForCustomer(user.getCustomer()).size());
	}

	@Test
	void aPurchaseAtTheSignedPriceGoesToCheckoutAndAnotherPriceIsRefused() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var browser = signedIn();
		// user-price gives the price of one unit, 100.
		var perUser = JSON.readTree(browser.get("/app/api/user-price?code=" + p.product().getCode() + "/PRO/YEAR&currency=GBP")
				.body()).path("resource");
		assertEquals(100, perUser.path("price").asLong());
		var price = JSON.readTree(browser.get("/app/api/price?productCode=" + p.product().getCode()
				+ "/PRO/YEAR&quantity=2&currency=GBP").body()).path("resource");
		// The price and signature are posted exactly as the price endpoint returned them; a 302 to
		// checkout review means the server accepted the pair.
		var res = browser.post("/app/api/setupPurchase", "product", p.product().getCode(), "quantity", "2", "currencyCode", "GBP",
				"edition", "PRO", "term", "YEAR", "price", price.path("price").asText(), "signature", price.path("signature").asText());
		assertEquals(302, res.statusCode(), res.body());
		assertTrue(res.headers().firstValue("Location").orElseThrow().contains("/app/ui/checkout-review/"));

		// The same signature with a price of 1 no longer matches, and the endpoint answers 500.
		var cheaper = browser.post("/app/api/setupPurchase", "product", p.product().getCode(), "quantity", "2", "currencyCode",
				"GBP", "edition", "PRO", "term", "YEAR", "price", "1", "signature", price.path("signature").asText());
		assertEquals(500, cheaper.statusCode());
	}

	@Test
	void aCompletedOrderWithACostIsRenewedAsAQuote() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		// A price of 500 and an invoice reference give the order a cost that can be renewed.
		var order = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 500d, customer(), OrderState.QUOTED,
				currencyService.getDefaultCurrency(), false, 1L);
		orderService.saveOrUpdate(order);
		orderService.completeOrder(order, "INV-" + order.getUuid(), List.of(), false, true, false, false);
		var license = licenseService.getLicensesForOrder(order).iterator().next();

		// The renewal is a new QUOTED order whose effective date is the licence's renewal date.
		var res = signedIn().get("/app/api/renewOrder/" + order.getUuid());
		assertEquals(302, res.statusCode(), res.body());
		var location = res.headers().firstValue("Location").orElseThrow();
		assertTrue(location.contains("/app/ui/checkout-review/"), location);
		var renewal = orderService.getObjectByUUID(location.replaceAll(".*/", ""));
		assertEquals(OrderState.QUOTED, renewal.getState());
		assertEquals(license.getRenewalDate(), renewal.getEffectiveDate());

		// A gratis order has no cost to renew.
		var gratis = completedOrder(p.product(), customer());
		// The zero-price order from completedOrder has nothing to renew, so renewOrder answers
		// 500.
		assertEquals(500, signedIn().get("/app/api/renewOrder/" + gratis.getUuid()).statusCode());

		// A reseller's order renews as a quote kept with its reseller; a direct order is refused there.
		assertEquals(500, signedIn().get("/app/api/renewResellerOrder/" + order.getUuid()).statusCode());
		// The reseller is a customer of its own, separate from the buyer of the resold order.
		var reseller = customer();
		var resold = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 500d, customer(), OrderState.QUOTED,
				currencyService.getDefaultCurrency(), false, 1L);
		// The reseller is set before saving and completing, so the completed order carries it into
		// its renewal.
		resold.setReseller(reseller);
		orderService.saveOrUpdate(resold);
		orderService.completeOrder(resold, "INV-" + resold.getUuid(), List.of(), false, true, false, false);
		var resale = signedIn().get("/app/api/renewResellerOrder/" + resold.getUuid());
		assertEquals(302, resale.statusCode(), resale.body());
		var resaleRenewal = orderService.getObjectByUUID(resale.headers().firstValue("Location").orElseThrow().replaceAll(".*/", ""));
		assertEquals(OrderState.QUOTED, resaleRenewal.getState());
		assertEquals(reseller.getUuid(), resaleRenewal.getReseller().getUuid());
	}

	@Test
	void aReleaseIsCheckedOnItsHostReleasedAndDownloaded() throws Exception {
		// A local HTTP server on a free port (port 0) serves the release's file, three bytes of
		// zip text, for version 1.2.0 only.
		var host = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/files/widget-1.2.0.zip", exchange -> {
			// The declared length of 3 matches the bytes written, so the client reads the whole
			// body.
			exchange.sendResponseHeaders(200, 3);
			try (var out = exchange.getResponseBody()) {
				out.write("zip".getBytes());
			}
		});
		host.start();
		try {
			var p = product(NewInstancePolicy.DO_NOTHING);
			var files = "http://127.0.0.1:" + host.getAddress().getPort() + "/files/";
			// Licensed downloads are emptied so only public files count; __VERSION__ in the file
			// URL is replaced by the release's name, giving widget-1.2.0.zip for 1.2.0.
			p.product().getEditions().forEach(e -> e.setLicensedDownloads(new ArrayList<>()));
			p.product().setPublicFiles(List.of(files + "widget-__VERSION__.zip"));
			productService.saveOrUpdate(p.product());

			var missing = templateService.newObject(ReleaseVersion.class);
			missing.setName("9.9.9");
			missing.setProduct(p.product());
			missing.setPublicVersion(false);
			// The server has no file for 9.9.9, so saving that release fails with ObjectException,
			// while 1.2.0, whose file is served, saves.
			assertThrows(ObjectException.class, () -> releaseService.saveOrUpdate(missing));

			var version = templateService.newObject(ReleaseVersion.class);
			version.setName("1.2.0");
			version.setProduct(p.product());
			version.setPublicVersion(false);
			releaseService.saveOrUpdate(version);

			var browser = signedIn();
			// sendNotification makes the release public, which list, download and latest then rely
			// on.
			var released = browser.get("/app/api/releases/sendNotification/" + version.getUuid());
			assertTrue(JSON.readTree(released.body()).path("success").asBoolean(), released.body());
			assertTrue(releaseService.getObjectByUUID(version.getUuid()).getPublicVersion());

			var current = JSON.readTree(new Browser(port).get("/app/api/releases/list/current/" + p.product().getUuid()).body())
					.path("resource");
			assertEquals("1.2.0", current.path("version").asText());
			assertEquals(files + "widget-1.2.0.zip", current.path("urls").get(0).asText());
			// The release download redirects to the host's URL rather than serving the file
			// itself.
			var download = new Browser(port).get("/app/api/releases/download/" + p.product().getUuid() + "/1.2.0/widget-1.2.0.zip");
			assertEquals(302, download.statusCode());
			assertEquals(files + "widget-1.2.0.zip", download.headers().firstValue("Location").orElseThrow());
			var latest = JSON.readTree(new Browser(port).get("/app/api/releases/latest/" + p.product().getCode()).body());
			assertEquals("1.2.0", latest.path("message").asText(), latest.toString());
			// The latest file of a product of one file is passed on from its host.
			var proxied = new Browser(port).get("/app/api/download/latest/" + p.product().getCode());
			// The latest-file download is fetched from the host and returned with its own body.
			assertEquals(200, proxied.statusCode());
			assertEquals("zip", proxied.body());
			// The release's download page and the product's latest-download page link its file.
			var page = org.jsoup.Jsoup.parse(new Browser(port).get("/app/ui/product-download/" + version.getUuid()).body());
			assertEquals("1.2.0", page.getElementById("version").text());
			assertTrue(page.select("#publicDownloads a").attr("href").endsWith("/app/api/releases/get/" + version.getUuid()
					+ "/widget-1.2.0.zip"), page.toString());
			var latestPage = new Browser(port).get("/app/ui/latest-download/" + p.product().getUuid());
			assertEquals("1.2.0", org.jsoup.Jsoup.parse(latestPage.body()).getElementById("version").text(), latestPage.body());
			// Today's bar of the download chart counts the downloads.
			var daily = JSON.readTree(browser.get("/app/api/downloads/dailyDownloads/" + p.product().getUuid()).body())
					.path("resource");
			// Today's bar is the last entry and counts two downloads so far: the redirected one
			// and the one passed on from the host.
			assertEquals(2, daily.get(daily.size() - 1).path("value").asLong(), daily.toString());
			var monthly = JSON.readTree(browser.get("/app/api/downloads/monthlyDownloads/" + p.product().getUuid()).body())
					.path("resource");
			// The monthly series has twelve earlier entries before index 12, labelled Current.
			assertEquals("Current", monthly.get(12).path("label").asText());
			assertEquals(2, monthly.get(12).path("value").asLong(), monthly.toString());
			// The page embedded in other sites shows the product's latest release.
			var embedded = new Browser(port).get("/app/ui/embedded-download/" + p.product().getUuid());
			assertEquals("1.2.0", org.jsoup.Jsoup.parse(embedded.body()).getElementById("version").text(), embedded.body());
			// A customer with a licence of the product finds the release on its dashboard.
			var customer = customer();
			completedOrder(p.product(), customer);
			var user = new CRMUser();
			user.setName("Dee Downloader");
			user.setEmail("dee@" + customer.getUuid() + ".example");
			user.setCustomer(customer);
			accounts.updateUser(user);
			// The dashboard is rendered through MockMvc with the program's request filter and a
			// session holding the customer's account, as asAccount does below.
			var session = new org.springframework.mock.web.MockHttpSession();
			session.setAttribute(com.elvevik.api.session.SessionUtils.SESSION,
					new com.elvevik.api.session.Session(user, tenantService.getSystemTenant()));
			var dashboard = org.jsoup.Jsoup.parse(org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup(context)
					.addFilters(requestFilter).build().perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders
							.get("/app/ui/dashboard").session(session)).andReturn().getResponse().getContentAsString());
			assertTrue(dashboard.select("#widget-releaseDownloadWidget a").stream()
					.anyMatch(a -> a.attr("href").endsWith("/1.2.0/widget-1.2.0.zip")), dashboard.toString());
			// This customer has no payment account, so the subscription widget shows its empty
			// message.
			assertEquals("You have no subscriptions to manage.", dashboard.selectFirst("#widget-manageSubscription h4").text());
		} finally {
			// Stopped with no delay, whether the test passes or fails.
			host.stop(0);
		}
	}

	@Test
	void licencesRenewingWithinNinetyDaysGetARenewalOrder() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		// A one-month EVAL order with a cost: its licence renews within ninety days, so one pass
		// of the job makes a RENEWAL order dated at the licence's renewal date.
		var order = licenseService.generateOrder(p.product().getCode() + "/EVAL/PRO/1", 100d, customer, OrderState.QUOTED,
				currencyService.getDefaultCurrency(), false, 1L);
		orderService.saveOrUpdate(order);
		orderService.completeOrder(order, "INV-" + order.getUuid(), List.of(), false, true, false, false);

		renewalsJob.execute();
		var renewals = orderService.getOrders(SearchField.eq("customer.uuid", customer.getUuid()),
				SearchField.eq("state", OrderState.RENEWAL.name()));
		assertEquals(1, renewals.size());
		assertEquals(licenseService.getLicensesForOrder(order).iterator().next().getRenewalDate(),
				renewals.iterator().next().getEffectiveDate());
		// A second pass finds the renewal pending and makes no other.
		renewalsJob.execute();
		// A second pass finds that renewal pending and creates no second one.
		assertEquals(1, orderService.getOrders(SearchField.eq("customer.uuid", customer.getUuid()),
				SearchField.eq("state", OrderState.RENEWAL.name())).size());
	}

	@Test
	void thePurchasePageOffersEachEditionAndTheQuoteBuilderIsBehindTheLicenceCheck() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		// The purchase page is public; the evaluation term is not for sale, so it sends to the paid one.
		var browser = new Browser(port);
		// The evaluation term is not chargeable, so asking for it redirects to the same product's
		// YEAR page.
		var toPaid = browser.get("/app/ui/product-editions/" + p.product().getCode() + "/EVAL");
		assertEquals(302, toPaid.statusCode(), toPaid.body());
		assertTrue(toPaid.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/product-editions/" + p.product().getCode() + "/YEAR"));
		var page = browser.get("/app/ui/product-editions/" + p.product().getCode() + "/YEAR");
		assertEquals(200, page.statusCode(), page.body());
		// The card's form posts to setupPurchase, with edition and term carried as input values.
		var form = org.jsoup.Jsoup.parse(page.body()).selectFirst("#cards form[action=/app/api/setupPurchase]");
		assertEquals("PRO", form.selectFirst("input[name=edition]").val());
		assertEquals("YEAR", form.selectFirst("input[name=term]").val());

		// The quote builder is a signed-in page, refused while the program is unlicensed; the quote
		// it posts is made all the same.
		var admin = signedIn();
		var quoteme = admin.get("/app/ui/quoteme/" + p.product().getCode());
		// The quote builder redirects away while the program is unlicensed.
		assertEquals(302, quoteme.statusCode());
		var customer = customer();
		// The currency is left empty and the price of 1000 is given directly; the endpoint still
		// creates the quote and redirects to checkout review.
		var quote = admin.post("/app/api/setupQuote", "product", p.product().getUuid(), "quantity", "1", "users", "10", "currency",
				"", "edition", "PRO", "term", "YEAR", "price", "1000", "customer", customer.getUuid(), "reseller", "", "support", "",
				"existingOrder", "", "renewal", "false");
		assertEquals(302, quote.statusCode(), quote.body());
		assertTrue(quote.headers().firstValue("Location").orElseThrow().contains("/app/ui/checkout-review/"));
	}

	@Test
	void aNewInstanceOpensAConversationAndThePurchaseOfItsProduct() throws Exception {
		var p = product(NewInstancePolicy.ISSUE_EVALUATION);
		// The starter is saved for this product and queue, so the instance's registration below
		// opens a conversation through it.
		var starter = templateService.newObject(InstanceConversationStarter.class);
		starter.setName("Instances of " + p.product().getCode());
		starter.setProduct(p.product());
		starter.setSubject("New " + p.product().getCode());
		starter.setQueue(queues.getQueueByName("Incoming"));
		starters.saveOrUpdate(starter);
		var uuid = UUID.randomUUID().toString();
		var browser = new Browser(port);
		browser.post("/app/api/register", "uuid", uuid, "productCode", p.product().getCode(), "companyName", "Acme Ltd",
				"userName", "Ann", "userEmail", "ann@acme.example");
		// An instance without an order is sent to its product's chargeable YEAR page to buy.
		var options = browser.get("/app/api/purchaseOptions/" + uuid);
		assertEquals(302, options.statusCode(), options.body());
		assertTrue(options.headers().firstValue("Location").orElseThrow()
				.endsWith("/app/ui/product-editions/" + p.product().getCode() + "/YEAR"));
		assertEquals(200, browser.get("/app/ui/product-editions/" + p.product().getCode() + "/YEAR").statusCode());
		// The product's instance starter opened a conversation with the new instance's user.
		assertEquals(1, conversations.count(Conversation.class, SearchField.eq("subject", "New " + p.product().getCode())));
		// Without an order yet, the instance's quote starts from its product.
		var quote = browser.get("/app/api/deploymentQuote/" + uuid);
		// With no current order, the instance's quote redirects to the quote builder for its
		// product's code.
		assertTrue(quote.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/quoteme/" + p.product().getCode()));
	}

	@Test
	void anExistingOrderIsImportedAsACompletedOrderWithItsLicence() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		// The existing order names product, edition and term by code and the customer by UUID, as
		// an import row would.
		var existing = templateService.newObject(ExistingOrder.class);
		existing.setProductCode(p.product().getCode());
		existing.setEditionCode("PRO");
		existing.setTermCode("YEAR");
		existing.setQuantity(5L);
		existing.setCurrencyCode("GBP");
		existing.setCustomerReference(customer.getUuid());
		existing.setCustomerName(customer.getName());
		existing.setPreviousPrice(400d);
		existing.setRenewal(false);
		existing.setEffectiveDate(new java.util.Date());
		existing.setOrderReference("OLD-" + customer.getUuid());
		existingOrders.saveOrUpdate(existing);
		// Its renewal price is worked out as it is saved: 5 units a year at 100% renewal.
		assertEquals(500d, existingOrders.getObjectByUUID(existing.getUuid()).getGeneratedPrice());

		// Importing redirects, deletes the existing order and creates a completed order with a
		// licence.
		var res = signedIn().get("/app/api/orders/import/" + existing.getUuid());
		assertEquals(302, res.statusCode(), res.body());
		assertEquals(0, existingOrders.countTable(SearchField.eq("uuid", existing.getUuid())));
		var imported = orderService.getOrders(SearchField.eq("customer.uuid", customer.getUuid())).iterator().next();
		assertEquals(OrderState.COMPLETED, imported.getState());
		// The imported subtotal is the previous price of 400, not the generated renewal price of
		// 500.
		assertEquals(400d, imported.getSubtotal());
		var license = licenseService.getLicensesForOrder(imported).iterator().next();
		assertEquals(p.product().getCode() + "/YEAR/PRO/5", license.getPurchaseCode());
	}

	@Test
	void aFreeProductsInstanceGetsAFreeKeyAndAnOrderSetAsCurrentAttachesItsLicence() throws Exception {
		// With ISSUE_FREE_LICENSE, registering makes and completes a free order and sets it as the
		// instance's current order.
		var p = product(NewInstancePolicy.ISSUE_FREE_LICENSE);
		var uuid = UUID.randomUUID().toString();
		var res = new Browser(port).post("/app/api/register", "uuid", uuid, "productCode", p.product().getCode(), "companyName",
				"Free Ltd " + uuid, "userName", "Fay", "userEmail", "fay@" + uuid + ".example");
		assertEquals(200, res.statusCode(), res.body());
		var instance = instanceService.getObjectByUUID(uuid);
		// The current order is reloaded from its reference to check its stored state.
		var free = orderService.getObjectByUUID(instance.getCurrentOrder().getUuid());
		assertEquals(OrderState.COMPLETED, free.getState());
		var freeLicense = licenseService.getLicensesForOrder(free).iterator().next();
		assertEquals(p.product().getFreeCode(), freeLicense.getPurchaseCode());
		assertEquals(freeLicense.getKey(), JSON.readTree(res.body()).path("resource").path("licenseKey").asText());

		// Setting another order as the instance's current one attaches that order's licence.
		var order = completedOrder(p.product(), instance.getCustomer());
		// updateInstance applies the change through the service, which also sets the instance's
		// key from the new current order's licence.
		instanceService.updateInstance(instance, i -> i.setCurrentOrder(new com.elvevik.api.repository.UUIDReference(order)));
		var license = licenseService.getLicensesForOrder(order).iterator().next();
		assertEquals(license.getKey(), instanceService.getObjectByUUID(uuid).getLicenseKey());
		// An order holding no licence is refused.
		var other = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 0d, customer(), OrderState.QUOTED,
				currencyService.getDefaultCurrency(), false, 1L);
		// Saved but never completed, so this order holds no licence, and setting it as current
		// throws IllegalStateException.
		orderService.saveOrUpdate(other);
		assertThrows(IllegalStateException.class, () -> instanceService.updateInstance(instanceService.getObjectByUUID(uuid),
				i -> i.setCurrentOrder(new com.elvevik.api.repository.UUIDReference(other))));
	}

	@Test
	void theSnapshotJobMovesASnapshotsDateToItsFilesLastModifiedTime() throws Exception {
		// The current time rounded down to whole seconds, since HTTP dates carry none, plus an
		// hour, so the value survives the RFC 1123 header exactly; 1,234,567 ms would become
		// 1,234,000 and then 4,834,000.
		var modified = System.currentTimeMillis() / 1000 * 1000 + 3600_000;
		var host = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/files/", exchange -> {
			exchange.getResponseHeaders().add("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
					.format(java.time.Instant.ofEpochMilli(modified).atZone(java.time.ZoneOffset.UTC)));
			// A length of -1 sends the headers with no body; the job reads only Last-Modified.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		host.start();
		try {
			var p = product(NewInstancePolicy.DO_NOTHING);
			p.product().getEditions().forEach(e -> e.setLicensedDownloads(new ArrayList<>()));
			p.product().setPublicFiles(List.of("http://127.0.0.1:" + host.getAddress().getPort() + "/files/widget.zip"));
			productService.saveOrUpdate(p.product());
			var snapshot = templateService.newObject(ReleaseVersion.class);
			snapshot.setName("2.0.0-SNAPSHOT");
			snapshot.setProduct(p.product());
			snapshot.setPublicVersion(false);
			// The release date starts two hours before the modification time, so the job must move
			// it forward by 7,200,000 ms.
			snapshot.setReleaseDate(new java.util.Date(modified - 7200_000));
			releaseService.saveOrUpdate(snapshot);

			snapshotJob.execute();
			assertEquals(modified, releaseService.getObjectByUUID(snapshot.getUuid()).getReleaseDate().getTime());
		} finally {
			host.stop(0);
		}
	}

	/**
	 * The subject is also used as the HTML body; its ${...} placeholders are filled when the
	 * program sends the message.
	 */
	void storeTemplate(String uuid, String subject) {
		var template = new com.elvevik.plugins.templates.MessageTemplate();
		template.setUuid(uuid);
		template.setSubject(subject);
		template.setHtmlText("<p>" + subject + "</p>");
		messageTemplates.saveOrUpdate(template);
	}

	@Test
	void aRenewalDueInFortyFiveDaysIsNotifiedToTheCustomersAccounts() throws Exception {
		// All four renewal templates are stored so the job can render whichever message it picks;
		// only the renewal subject is asserted.
		storeTemplate(RenewalsNotificationJob.MESSAGE_RENEWAL, "Renewal ${orderReference} due ${effectiveDate}");
		storeTemplate(RenewalsNotificationJob.MESSAGE_EXPIRED, "Expired ${orderReference}");
		storeTemplate(RenewalsNotificationJob.MESSAGE_RESELLER_RENEWAL, "Reseller renewal ${orderReference}");
		storeTemplate(RenewalsNotificationJob.MESSAGE_RESELLER_EXPIRED, "Reseller expired ${orderReference}");
		storeTemplate("88d78cff-089b-4002-b60f-ce5989589e75", "Subscription ${orderReference}");
		var p = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		var user = new CRMUser();
		user.setName("Rita Renewer");
		user.setEmail("rita@" + customer.getUuid() + ".example");
		user.setCustomer(customer);
		accounts.updateUser(user);
		// A RENEWAL order with a cost, dated 45 days ahead, and an account for the customer to
		// receive the notice.
		var order = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 500d, customer, OrderState.RENEWAL,
				currencyService.getDefaultCurrency(), true, 1L);
		order.setEffectiveDate(org.apache.commons.lang3.time.DateUtils.addDays(com.elvevik.utils.Utils.today(), 45));
		orderService.saveOrUpdate(order);

		renewalNotificationJob.execute();
		var mails = smtp.to(user.getEmail());
		// Exactly one mail reaches the account, with the reference and the formatted effective
		// date filled into the subject.
		assertEquals(1, mails.size());
		assertEquals("Renewal " + order.getOrderReference() + " due " + com.elvevik.utils.Utils.formatDate(order.getEffectiveDate()),
				mails.get(0).getSubject());
	}

	@Test
	void anEvaluationEndingInThreeDaysIsWarnedAndOneEndingTodayIsToldItEnded() throws Exception {
		storeTemplate(ProcessTrialsJob.MESSAGE_TRIAL_ENDING, "${productName} evaluation ends ${expires}");
		storeTemplate(ProcessTrialsJob.MESSAGE_TRIAL_ENDED, "${productName} evaluation ended");
		var p = product(NewInstancePolicy.ISSUE_EVALUATION);
		var ending = new DeployedInstance();
		ending.setUuid(UUID.randomUUID().toString());
		ending.setName("Ending Ltd");
		ending.setEmail("ending@" + ending.getUuid() + ".example");
		ending.setProduct(p.product());
		ending.setEvaluation(true);
		// Expiring in three days brings the ending warning with the formatted date; expiring today
		// brings the ended message.
		ending.setLicenseExpires(org.apache.commons.lang3.time.DateUtils.addDays(com.elvevik.utils.Utils.today(), 3));
		instances.saveOrUpdate(ending);
		var ended = new DeployedInstance();
		ended.setUuid(UUID.randomUUID().toString());
		ended.setName("Ended Ltd");
		ended.setEmail("ended@" + ended.getUuid() + ".example");
		ended.setProduct(p.product());
		ended.setEvaluation(true);
		ended.setLicenseExpires(com.elvevik.utils.Utils.today());
		instances.saveOrUpdate(ended);

		trialsJob.run();
		assertEquals(p.product().getName() + " evaluation ends " + com.elvevik.utils.Utils.formatDate(ending.getLicenseExpires()),
				smtp.to(ending.getEmail()).get(0).getSubject());
		assertEquals(p.product().getName() + " evaluation ended", smtp.to(ended.getEmail()).get(0).getSubject());
	}

	@Test
	void aSupportPlanChosenAfterAPurchaseIsAddedToItsOrder() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		// A support plan priced at 50 per unit, so one unit shows 50 on its card.
		var plan = templateService.newObject(com.elvevik.plugins.licensing.products.SupportProduct.class);
		plan.setName("Gold Support");
		plan.setCode("S" + p.product().getCode());
		plan.setDescription("Gold");
		plan.setDisplayHtml("<p>Round the clock</p>");
		plan.setWeight(0);
		plan.setCalculationScript("return 50L * quantity;");
		productService.saveOrUpdate(plan);
		p.product().setSupportPlans(new ArrayList<>(List.of(plan)));
		productService.saveOrUpdate(p.product());

		// The page prices in dollars where the caller's country is not known.
		if (currencies.count(Currency.class, SearchField.eq("code", "USD")) == 0) {
			// Added only when missing, since the currency table is shared with other tests.
			var dollar = templateService.newObject(Currency.class);
			dollar.setName("Dollar");
			dollar.setCode("USD");
			dollar.setExchangeRate(1d);
			currencies.saveOrUpdate(dollar);
		}
		var browser = new Browser(port);
		var price = JSON.readTree(browser.get("/app/api/price?productCode=" + p.product().getCode()
				+ "/PRO/YEAR&quantity=1&currency=GBP").body()).path("resource");
		// A product with support plans sends the buyer to choose a plan instead of going straight
		// to checkout.
		var purchase = browser.post("/app/api/setupPurchase", "product", p.product().getCode(), "quantity", "1", "currencyCode",
				"GBP", "edition", "PRO", "term", "YEAR", "price", price.path("price").asText(), "signature",
				price.path("signature").asText());
		// A product with support plans sends the buyer on to choose one.
		assertTrue(purchase.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/support-plans/"
				+ p.product().getCode() + "/YEAR"));

		var page = browser.get("/app/ui/support-plans/" + p.product().getCode() + "/YEAR");
		assertEquals(200, page.statusCode(), page.body());
		var form = org.jsoup.Jsoup.parse(page.body()).selectFirst("#cards form[action=/app/api/setupSupport]");
		var fields = new ArrayList<String>();
		// Each input's name and value are added in turn, so the list is name, value pairs to post
		// back as the form's own fields.
		form.select("input").forEach(input -> {
			fields.add(input.attr("name"));
			fields.add(input.val());
		});
		assertTrue(fields.contains(plan.getCode()) && fields.contains("50"), fields.toString());
		// Posts the gathered pairs, as Browser.post takes alternating names and values.
		var support = browser.post("/app/api/setupSupport", fields.toArray(String[]::new));
		assertEquals(302, support.statusCode(), support.body());
		var location = support.headers().firstValue("Location").orElseThrow();
		assertTrue(location.contains("/app/ui/checkout-review/"), location);
		// The order under review holds the product and the plan.
		var review = org.jsoup.Jsoup.parse(browser.get(location).body()).text();
		// The reviewed order lists the product's purchase code and a support item for the plan and
		// term.
		assertTrue(review.contains(p.product().getCode() + "/YEAR/PRO/") && review.contains("SUPPORT/" + plan.getCode() + "/YEAR"),
				review);
	}

	@Test
	void anUpgradeQuoteHasTheUnusedSupportAsDiscount() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		// A completed yearly order with a cost, so there is unused support to discount.
		var order = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 500d, customer, OrderState.QUOTED,
				currencyService.getDefaultCurrency(), false, 1L);
		orderService.saveOrUpdate(order);
		orderService.completeOrder(order, "INV-" + order.getUuid(), List.of(), false, true, false, false);
		// Eleven whole months of the year's support are left after the coming one, less 50.
		var completed = orderService.getObjectByUUID(order.getUuid());
		var discount = licenseService.generateUpgradeDiscount(completed);
		// The price of the last item with this purchase code; at 500 the expected discount is 500
		// / 12 × 11 − 50, about 408.33.
		var paid = completed.getItems().stream().filter(item -> item.getProductCode().equals(p.product().getCode() + "/YEAR/PRO/5"))
				.reduce((first, last) -> last).orElseThrow().getPrice();
		assertEquals(paid / 12 * 11 - 50, discount, 0.01);

		// The upgrade page is a signed-in page, refused while the program is unlicensed; the quote
		// it posts is made all the same.
		var admin = signedIn();
		assertEquals(302, admin.get("/app/ui/upgrade/" + order.getUuid()).statusCode());
		var quote = admin.post("/app/api/setupQuote", "product", p.product().getUuid(), "quantity", "1", "users", "10", "currency",
				"", "edition", "PRO", "term", "YEAR", "price", "1000", "discount", String.valueOf(discount), "upgrade",
				order.getUuid(), "customer", customer.getUuid(), "reseller", "", "support", "", "existingOrder", "", "renewal", "false");
		assertEquals(302, quote.statusCode(), quote.body());
		var review = org.jsoup.Jsoup.parse(admin.get(quote.headers().firstValue("Location").orElseThrow()).body()).text();
		// The review shows the discount formatted in the default currency.
		assertTrue(review.contains("DISCOUNT " + OrderUtils.formatCurrency(discount, currencyService.getDefaultCurrency())), review);
	}

	@Test
	void theDashboardShowsTheChartsAndTheInstancesChartCountsCallsHome() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		// One call home for the product, counted below for today.
		new Browser(port).post("/app/api/register", "uuid", UUID.randomUUID().toString(), "productCode", p.product().getCode(),
				"companyName", "Chart Ltd", "userName", "Cy", "userEmail", "cy@chart.example");
		var admin = signedIn();
		var dashboard = org.jsoup.Jsoup.parse(admin.get("/app/ui/dashboard").body());
		assertTrue(dashboard.selectFirst("#widget-downloadChart #downloadChart") != null, dashboard.toString());
		assertTrue(dashboard.selectFirst("#widget-instancesChart input.product[value=" + p.product().getUuid() + "]") != null);
		// The chart has a bar a day for the ninety days up to yesterday; today's call home is counted
		// for today.
		var daily = JSON.readTree(admin.get("/app/api/instances/daily/" + p.product().getUuid()).body()).path("resource");
		// Ninety daily bars up to yesterday: the last, index 89, is 0 because today's call is
		// counted only for today.
		assertEquals(90, daily.size());
		assertEquals(0, daily.get(89).path("value").asLong());
		assertEquals(1L, instanceService.getCallbackCount(p.product(), com.elvevik.utils.Utils.today()));
	}

	@Test
	void aCustomersConversationPageListsItsLicencesAndOrders() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		var completed = completedOrder(p.product(), customer);
		// This quote is saved but not completed, so it is listed as QUOTED beside the completed
		// order.
		var quote = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 500d, customer, OrderState.QUOTED,
				currencyService.getDefaultCurrency(), false, 1L);
		orderService.saveOrUpdate(quote);
		var conversation = new Conversation();
		conversation.setCustomer(customer);
		// The conversation page is refused while unlicensed: its extender runs on the page's document.
		var page = new com.elvevik.plugins.conversations.ConversationPage() {
			@Override
			protected com.elvevik.api.template.FieldView getScope() {
				return null;
			}

			@Override
			public com.elvevik.api.entity.AbstractObject getObject() {
				return null;
			}

			@Override
			public String getUri() {
				return "conversation";
			}

			@Override
			public Conversation getConversation() {
				return conversation;
			}
		};
		// A minimal document with the row and customer paragraph that the extender adds to.
		var doc = org.jsoup.Jsoup.parse("<div class=\"row\"><div><p id=\"customer\"></p></div></div>");
		assertTrue(conversationExtender.isExtending(page, ""));
		// OnRequest.run calls the extender inside a mock request for the conversation URI.
		com.elvevik.api.servlet.OnRequest.run(new org.springframework.mock.web.MockHttpServletRequest("GET", "/app/ui/conversation"),
				() -> {
					conversationExtender.processEnd(doc, "", page);
					return null;
				});
		// A licence is shown as a success badge naming the product and edition.
		var badge = doc.selectFirst(".row > ul li.badge.bg-success");
		assertTrue(badge.text().startsWith(p.product().getName() + " Professional"), doc.toString());
		// Each table row is read as its first two cells, order name and state, such as a name
		// followed by COMPLETED.
		var orders = doc.select(".row table tr").stream().map(row -> row.child(0).text() + " " + row.child(1).text()).toList();
		assertTrue(orders.containsAll(List.of(completed.getName() + " COMPLETED", quote.getName() + " QUOTED")), orders.toString());
	}

	CRMUser account(Customer customer, String name) throws Exception {
		// The email address is made from the lower-cased name with dots for spaces, at a domain
		// holding the customer's UUID, so accounts from different tests never share an address.
		var user = new CRMUser();
		user.setName(name);
		user.setEmail(name.toLowerCase().replace(' ', '.') + "@" + customer.getUuid() + ".example");
		user.setCustomer(customer);
		accounts.updateUser(user);
		return user;
	}

	/**
	 * A request as served to the signed-in account, through the program's request filter.
	 */
	org.springframework.mock.web.MockHttpServletResponse asAccount(CRMUser user,
			org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request) throws Exception {
		var session = new org.springframework.mock.web.MockHttpSession();
		session.setAttribute(com.elvevik.api.session.SessionUtils.SESSION,
				new com.elvevik.api.session.Session(user, tenantService.getSystemTenant()));
		// A new MockMvc on each call, with the program's request filter added so the session's
		// account applies to the request.
		return org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup(context).addFilters(requestFilter)
				.build().perform(request.session(session)).andReturn().getResponse();
	}

	/**
	 * The rows of the page the program finds at the URI, made by the page's own code for the
	 * account (the licence check that refuses it is not run).
	 */
	List<String> rows(String uri, CRMUser user) throws Exception {
		// The page the program serves at this URI; its code runs here without the licence check.
		var page = pageCache.findPage(uri).orElseThrow().page();
		var request = new org.springframework.mock.web.MockHttpServletRequest("GET", "/app/ui/" + uri);
		request.getSession().setAttribute(com.elvevik.api.session.SessionUtils.SESSION,
				new com.elvevik.api.session.Session(user, tenantService.getSystemTenant()));
		return com.elvevik.api.servlet.OnRequest.run(request, () -> {
			// loadView builds the document and generateContent fills it, so they are called in
			// that order by reflection; makeAccessible lets protected or private methods be
			// called.
			var load = org.springframework.util.ReflectionUtils.findMethod(page.getClass(), "loadView");
			var generate = org.springframework.util.ReflectionUtils.findMethod(page.getClass(), "generateContent",
					org.jsoup.nodes.Document.class);
			org.springframework.util.ReflectionUtils.makeAccessible(load);
			org.springframework.util.ReflectionUtils.makeAccessible(generate);
			var document = (org.jsoup.nodes.Document) load.invoke(page);
			generate.invoke(page, document);
			// The result is the data-uuid of every row in the rows table.
			return document.select("#rows tr").eachAttr("data-uuid");
		});
	}

	ReleaseVersion release(LicensedProduct product, String name) {
		// The product's files are emptied before the release is saved, and the release starts
		// non-public.
		product.getEditions().forEach(e -> e.setLicensedDownloads(new ArrayList<>()));
		product.setPublicFiles(new ArrayList<>());
		productService.saveOrUpdate(product);
		var version = templateService.newObject(ReleaseVersion.class);
		version.setName(name);
		version.setProduct(product);
		version.setPublicVersion(false);
		releaseService.saveOrUpdate(version);
		return version;
	}

	@Test
	void anAccountFindsItsOwnLicencesAndTheReleasesOfItsProducts() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		// A second product bought by another customer, whose licence and release the account must
		// not see.
		var other = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		var license = licenseService.getLicensesForOrder(completedOrder(p.product(), customer)).iterator().next();
		var foreign = licenseService.getLicensesForOrder(completedOrder(other.product(), customer())).iterator().next();
		var release = release(p.product(), "3.0.0");
		var otherRelease = release(other.product(), "3.0.0");
		var user = account(customer, "Lena Licensee");

		// Each search answers at its own address, beside the CRM customer search; each is refused
		// while unlicensed.
		assertTrue(pageCache.findPage("license-search").orElseThrow().page() instanceof LicenseSearch);
		assertTrue(pageCache.findPage("customer-releases").orElseThrow().page() instanceof
				com.elvevik.plugins.licensing.downloads.CustomerReleases);
		assertTrue(pageCache.findPage("customer-search").orElseThrow().page() instanceof
				com.elvevik.plugins.crm.ui.CustomerSearch);
		for (var uri : List.of("license-search", "customer-releases")) {
			// Both searches redirect the account to its dashboard while the program is unlicensed.
			var refused = asAccount(user, org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get("/app/ui/" + uri));
			assertEquals(302, refused.getStatus());
			assertTrue(refused.getRedirectedUrl().endsWith("/app/ui/dashboard"), refused.getRedirectedUrl());
		}

		// Only the account customer's licence is listed, not the other customer's.
		var licences = rows("license-search", user);
		assertTrue(licences.contains(license.getUuid()) && !licences.contains(foreign.getUuid()), licences.toString());
		var releases = rows("customer-releases", user);
		assertTrue(releases.contains(release.getUuid()) && !releases.contains(otherRelease.getUuid()), releases.toString());
		// The release search's product list holds the account's product and not the other.
		var products = asAccount(user, org.springframework.test.web.servlet.request.MockMvcRequestBuilders
				.get("/app/api/customerProducts")).getContentAsString();
		assertTrue(products.contains(p.product().getUuid()) && !products.contains(other.product().getUuid()), products);
	}

	@Test
	void theManageSubscriptionWidgetOpensTheCustomersStripePortal() throws Exception {
		// A local Stripe server on a free port; the Stripe library's API base points at it until
		// the finally block restores the configured or live base.
		var stripe = new stubs.stripe.StripeStandIn().start(0);
		com.stripe.Stripe.overrideApiBase(stripe.getUrl());
		try {
			var p = product(NewInstancePolicy.DO_NOTHING);
			var vendor = p.product().getProductVendor();
			// The vendor gets a test secret key, and the customer a Stripe customer id for this
			// vendor.
			vendor.setStripePrivateKey("sk_test_licences");
			vendors.saveOrUpdate(vendor);
			var customer = customer();
			var account = templateService.newObject(com.elvevik.plugins.orders.stripe.StripeAccount.class);
			account.setVendor(vendor);
			account.setCustomer(customer);
			account.setStripeId("cus_licences");
			stripeAccounts.saveOrUpdate(account);
			var user = account(customer, "Stu Subscriber");

			var dashboard = org.jsoup.Jsoup.parse(asAccount(user, org.springframework.test.web.servlet.request.MockMvcRequestBuilders
					.get("/app/ui/dashboard")).getContentAsString());
			// The subscription widget holds a form posting to the Stripe customer endpoint.
			var form = dashboard.selectFirst("#widget-manageSubscription form[action=/app/api/stripe/customer]");
			var post = org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(form.attr("action"));
			// Each input of the form is copied into the post as a parameter.
			form.select("input").forEach(input -> post.param(input.attr("name"), input.val()));
			var portal = asAccount(user, post);
			// The portal redirect goes to the local server, and the session it recorded names the
			// customer's id with the dashboard as the return address.
			assertTrue(portal.getRedirectedUrl().startsWith(stripe.getUrl() + "/portal/"), portal.getRedirectedUrl());
			var session = stripe.objects("billing_portal.session").get(0);
			assertEquals("cus_licences", session.get("customer"));
			assertEquals("http://localhost/app/ui/dashboard", session.get("return_url"));

			// An instance whose current order is the customer's opens the same portal.
			var uuid = UUID.randomUUID().toString();
			new Browser(port).post("/app/api/register", "uuid", uuid, "productCode", p.product().getCode(), "companyName",
					customer.getName(), "userName", "Stu", "userEmail", user.getEmail());
			var order = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 0d, customer, OrderState.QUOTED,
					currencyService.getDefaultCurrency(), false, 1L);
			// The instance's UUID in the order's references makes this order its current one when
			// it completes.
			order.getReferences().add(uuid);
			orderService.saveOrUpdate(order);
			orderService.completeOrder(order, "Not Charged", List.of(), false, true, false, false);
			var manage = signedIn().post("/app/api/stripe/manage", "uuid", uuid, "returnTo", "http://127.0.0.1/back");
			assertTrue(manage.headers().firstValue("Location").orElseThrow().startsWith(stripe.getUrl() + "/portal/"), manage.body());
			// The second portal session keeps the returnTo the request gave.
			assertEquals("http://127.0.0.1/back", stripe.objects("billing_portal.session").get(1).get("return_url"));
		} finally {
			com.stripe.Stripe.overrideApiBase(java.util.Objects.requireNonNullElse(
					System.getProperty(com.elvevik.api.app.StripeApiBase.SETTING), com.stripe.Stripe.LIVE_API_BASE));
			stripe.stop();
		}
	}

	@Test
	void aReleaseWithNotesIsMailedToTheAccountsOfItsLicensees() throws Exception {
		// The release mail uses the template stored under this fixed id; only its subject is
		// asserted.
		storeTemplate("14f24223-1116-4a6d-b868-acd44abb6982", "${releaseProduct} ${version} is out");
		var p = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		completedOrder(p.product(), customer);
		var user = account(customer, "Nora Notified");
		var quiet = account(customer, "Quentin Quiet");
		// This account has notifications turned off, so it must get no mail.
		quiet.setSendNotifications(false);
		accounts.updateUser(quiet);
		var version = release(p.product(), "4.0.0");
		version.setReleaseNotes("Faster");
		releaseService.saveOrUpdate(version);

		// Sending makes the release public and mails the accounts of customers holding a licence
		// for the product.
		var res = signedIn().get("/app/api/releases/sendNotification/" + version.getUuid());
		assertTrue(JSON.readTree(res.body()).path("success").asBoolean(), res.body());
		assertEquals(p.product().getName() + " 4.0.0 is out", smtp.to(user.getEmail()).get(0).getSubject());
		assertTrue(smtp.to(quiet.getEmail()).isEmpty());
		// A public release is not released again.
		assertFalse(JSON.readTree(signedIn().get("/app/api/releases/sendNotification/" + version.getUuid()).body())
				.path("success").asBoolean());
	}

	@Test
	void aNewQuoteStartsFromTheProductChosenOnTheDashboardOrTheOrdersPage() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var admin = signedIn();
		// The dashboard's new-quote widget lists the product as an option.
		var widget = org.jsoup.Jsoup.parse(admin.get("/app/ui/dashboard").body())
				.selectFirst("#widget-newQuote form[action=/app/api/newQuote]");
		assertTrue(widget.selectFirst("option[value=" + p.product().getUuid() + "]") != null, widget.toString());
		// Posting the product redirects to the quote builder for its UUID.
		var quote = admin.post("/app/api/newQuote", "product", p.product().getUuid());
		assertEquals(302, quote.statusCode(), quote.body());
		assertTrue(quote.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/quoteme/" + p.product().getUuid()));

		// The orders search page is refused while unlicensed; its extender puts the same form after
		// the page's search form.
		assertEquals(302, admin.get("/app/ui/search/orders").statusCode());
		// A bare search form for the extender to add after.
		var orders = org.jsoup.Jsoup.parse("<form id=\"searchForm\"></form>");
		assertTrue(orderPageExtender.isExtending(null, "search/orders"));
		// The extender places the new-quote form with the product right after the search form.
		orderPageExtender.generateContent(orders, null);
		assertTrue(orders.selectFirst("#searchForm + form[action=/app/api/newQuote] option[value=" + p.product().getUuid() + "]")
				!= null, orders.toString());
	}

	@Test
	void theOlderRenewalPassRenewsOrdersButNotStripeSubscriptions() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var customer = customer();
		var subscriber = customer();
		for (var buyer : List.of(customer, subscriber)) {
			// Two one-month orders with a cost; only the second has a subscription id.
			var order = licenseService.generateOrder(p.product().getCode() + "/EVAL/PRO/1", 100d, buyer, OrderState.QUOTED,
					currencyService.getDefaultCurrency(), false, 1L);
			if (buyer == subscriber) {
				order.setSubscriptionId("sub_" + buyer.getUuid());
			}
			orderService.saveOrUpdate(order);
			orderService.completeOrder(order, "INV-" + order.getUuid(), List.of(), false, true, false, false);
		}

		// The older job's pass makes a renewal for the plain order and none for the subscription's
		// order.
		olderRenewalsJob.run();
		assertEquals(1, orderService.getOrders(SearchField.eq("customer.uuid", customer.getUuid()),
				SearchField.eq("state", OrderState.RENEWAL.name())).size());
		assertEquals(0, orderService.getOrders(SearchField.eq("customer.uuid", subscriber.getUuid()),
				SearchField.eq("state", OrderState.RENEWAL.name())).size());
	}

	@Test
	void aRenewalSixtyDaysPastItsDateIsCancelled() throws Exception {
		var p = product(NewInstancePolicy.DO_NOTHING);
		var orders = new ArrayList<Order>();
		// One renewal 61 days past its date and one 59 days past, so only the first is over sixty
		// days.
		for (var daysAgo : List.of(61, 59)) {
			var order = licenseService.generateOrder(p.product().getCode() + "/YEAR/PRO/5", 500d, customer(), OrderState.RENEWAL,
					currencyService.getDefaultCurrency(), true, 1L);
			order.setEffectiveDate(org.apache.commons.lang3.time.DateUtils.addDays(com.elvevik.utils.Utils.today(), -daysAgo));
			orderService.saveOrUpdate(order);
			orders.add(order);
		}

		renewalsJob.execute();
		// The job cancels the older renewal and leaves the other pending.
		assertEquals(OrderState.CANCELLED, orderService.getObjectByUUID(orders.get(0).getUuid()).getState());
		assertEquals(OrderState.RENEWAL, orderService.getObjectByUUID(orders.get(1).getUuid()).getState());
	}
}
