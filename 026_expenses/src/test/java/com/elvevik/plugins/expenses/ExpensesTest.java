/*
 * Drives the expenses plugin end to end through the running server. It covers Google sign-in and
 * its callback, a one-day scan over the HTTP API, the background day-by-day scan, an IMAP mailbox
 * scan and the refused scan page. One local Gmail server is started for the whole class and
 * reached by pointing GmailService2's URL property at it. Each test makes its own mailbox with a
 * random address, so receipts from other tests cannot match. Before each test the Gmail client
 * settings are saved and the scan window is set from three days ago up to one day ago.
 */
package com.elvevik.plugins.expenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.plugins.ai.AIContextService;
import com.elvevik.plugins.ai.AIStandIns;
import com.elvevik.plugins.conversations.starters.email.EmailConversationStarter;
import com.elvevik.plugins.inbox.InboxType;
import com.elvevik.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.time.DateUtils;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.gmail.GmailStandIn;
import stubs.mailbox.MailboxServer;

/**
 * Expense receipts read from Gmail (the Gmail stand-in) or a mailbox over IMAP (the mail stand-in)
 * and classified by the AI service (the Gemini stand-in, which reads name=value pairs of the mail).
 */
@ProgramTest
class ExpensesTest {

	@RegisterExtension
	static AIStandIns ai = new AIStandIns();

	static GmailStandIn gmail;

	/**
	 * The AI reads these pairs back, so a scan of this mail yields companyName Acme Ltd, total
	 * 120.5 and currency GBP, which the tests assert.
	 */
	static final String INVOICE = "<p>Your invoice from Acme. expense=true companyName=\"Acme Ltd\" total=120.5 currency=GBP </p>";

	@LocalServerPort
	int port;

	@Autowired
	SingletonObjectDatabase<GmailSystemConfiguration> gmailConfig;

	@Autowired
	SingletonObjectDatabase<ExpenseScanConfiguration> scanConfig;

	@Autowired
	TenantAwareObjectDatabase<GmailInboxAuthorization> inboxes;

	@Autowired
	TenantAwareObjectDatabase<ExpenseReceipt> receipts;

	@Autowired
	TenantAwareObjectDatabase<EmailConversationStarter> starters;

	@Autowired
	ExpenseReceiptService receiptService;

	@Autowired
	ObjectService objectService;

	@Autowired
	AIContextService contexts;

	Date day;

	@BeforeAll
	static void startGmail() throws Exception {
		// Port 0 lets the server pick a free port. The property is set before any test runs, and
		// GmailService2 reads it on every call.
		gmail = GmailStandIn.start(0);
		System.setProperty(GmailService2.URL, gmail.getUrl());
	}

	@AfterAll
	static void stopGmail() {
		// Clearing the property sends later test classes back to Google's own addresses.
		System.clearProperty(GmailService2.URL);
		gmail.stop();
	}

	@BeforeEach
	void configure() {
		// The provider is set for each test and cleared after it, so other tests in the same JVM
		// keep their own provider.
		System.setProperty("elvevik.ai.provider", "gemini");
		var config = gmailConfig.getObject(GmailSystemConfiguration.class);
		config.setClientId("client-1.apps.example");
		config.setClientSecret("client-secret");
		config.setRedirectDomain("expenses.example");
		gmailConfig.saveObject(config);
		// The window runs from day to day + 2, so mails from day and from day + 1 fall inside it,
		// as the background test needs.
		day = DateUtils.addDays(Utils.today(), -3);
		var scan = scanConfig.getObject(ExpenseScanConfiguration.class);
		scan.setScanAfterDate(day);
		scan.setScanBeforeDate(DateUtils.addDays(day, 2));
		scanConfig.saveObject(scan);
	}

	@AfterEach
	void noProvider() {
		System.clearProperty("elvevik.ai.provider");
	}

	String mailbox() {
		var email = "user-" + UUID.randomUUID() + "@gmail.example";
		gmail.addMailbox(email, "Kari Nordmann");
		return email;
	}

	GmailInboxAuthorization inbox(String email) {
		var inbox = new GmailInboxAuthorization();
		inbox.setEmail(email);
		inbox.setName("Kari Nordmann");
		// The token comes straight from the Gmail server for this mailbox, so the inbox is stored
		// without going through sign-in.
		inbox.setRefreshToken(gmail.refreshToken(email));
		inboxes.saveOrUpdate(inbox);
		return inbox;
	}

	ExpenseReceipt receiptOf(String subject) {
		// Receipts are named after the mail subject, and each test uses its own subjects, so a
		// subject finds exactly the receipt it expects.
		return receipts.get(ExpenseReceipt.class, SearchField.eq("name", subject));
	}

	@Test
	void signingInWithGoogleKeepsTheInbox() throws Exception {
		var email = mailbox();
		var admin = new Browser(port);

		var google = admin.get("/app/api/gmail/authorize").headers().firstValue("Location").orElseThrow();
		assertTrue(google.startsWith(gmail.getUrl() + "/o/oauth2/auth?"), google);
		assertTrue(google.contains("client_id=client-1.apps.example"), google);
		// The redirect URI is URL-encoded in the query, so it is decoded before matching.
		assertTrue(URLDecoder.decode(google, StandardCharsets.UTF_8).contains("redirect_uri=https://expenses.example/app/api/gmail/callback"), google);
		// login_hint tells the Gmail server which mailbox signs in. Its redirect carries the code
		// back to the callback, which is then replayed against the local server with the external
		// domain stripped.
		var back = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(google + "&login_hint=" + email)).build(),
				HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
		var callback = admin.get(back.replace("https://expenses.example", ""));

		assertEquals(200, callback.statusCode());
		assertTrue(callback.body().contains("Authorization successful"), callback.body());
		assertTrue(callback.body().contains(email));
		var kept = inboxes.get(GmailInboxAuthorization.class, SearchField.eq("email", email));
		assertEquals("Kari Nordmann", kept.getName());
		assertNotNull(kept.getRefreshToken());

		// An unknown code must produce the failure text.
		var failed = admin.get("/app/api/gmail/callback?code=not-a-code");
		assertTrue(failed.body().contains("Authorization failed"), failed.body());
	}

	@Test
	void aDaysScanKeepsTheReceiptsTheAiFinds() throws Exception {
		var email = mailbox();
		var noon = DateUtils.addHours(day, 12);
		// Only the mails carrying expense=true can become receipts. Invoice 999 is dated a day
		// before the scanned day, so the single-day scan finds just Invoice 1001.
		gmail.deliver(email, "billing@acme.example", "Invoice 1001", "Your invoice", INVOICE, noon,
				Map.of("invoice-1001.pdf", "%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8)));
		gmail.deliver(email, "news@shop.example", "Payment reminder", "A payment is due", "<p>A payment is due soon. </p>", noon, Map.of());
		gmail.deliver(email, "news@shop.example", "Newsletter", "Spring sale", "<p>Spring sale </p>", noon, Map.of());
		gmail.deliver(email, "billing@acme.example", "Invoice 999", "Old", INVOICE, DateUtils.addDays(noon, -1), Map.of());
		var inbox = inbox(email);

		// The JSON reply carries success, and message is expected to be 1, matching the one
		// invoice on that day.
		var status = new ObjectMapper().readTree(new Browser(port).get("/app/api/scan/" + inbox.getUuid()).body());

		assertTrue(status.get("success").asBoolean(), status.toString());
		assertEquals("1", status.get("message").asText());
		var receipt = receiptOf("Invoice 1001");
		assertEquals("Acme Ltd", receipt.getCompanyName());
		assertEquals(120.5, receipt.getTotal());
		assertEquals("GBP", receipt.getCurrency());
		// The received date is the mail's own time, noon, not the time of the scan.
		assertEquals(noon, receipt.getReceivedDate());
		assertEquals("invoice-1001.pdf", receipt.getAttachments().iterator().next().getFilename());
		assertEquals(0, receipts.count(ExpenseReceipt.class, SearchField.eq("name", "Payment reminder")));
		assertEquals(DateUtils.addDays(day, 1), inboxes.get(inbox.getUuid(), GmailInboxAuthorization.class).getLastDateRead());

		// The links column must point to the attachment's public file path, built from its UUID
		// and file name.
		var links = receiptService.renderColumn("links", objectService.toAbstractObject(receipt), null);
		var attachment = receipt.getAttachments().iterator().next();
		assertEquals("/app/api/files/public/" + attachment.getUuid() + "/invoice-1001.pdf", links.selectFirst("a").attr("href"));
	}

	@Test
	void theBackgroundScanReadsDayByDayUpToTheEnd() throws Exception {
		var email = mailbox();
		gmail.deliver(email, "billing@acme.example", "Invoice 2001", "Your invoice", INVOICE, DateUtils.addHours(day, 9), Map.of());
		gmail.deliver(email, "billing@acme.example", "Invoice 2002", "Your invoice", INVOICE, DateUtils.addHours(day, 33), Map.of());
		var inbox = inbox(email);

		// Invoice 2001 is at day 09:00 and Invoice 2002 at day + 1 09:00, so both are only found
		// if the reader covers both days. lastDateRead then ends at the window end, day + 2.
		new Browser(port).get("/read-gmail/" + inbox.getUuid());

		assertEquals("Acme Ltd", receiptOf("Invoice 2001").getCompanyName());
		assertEquals("Acme Ltd", receiptOf("Invoice 2002").getCompanyName());
		assertEquals(DateUtils.addDays(day, 2), inboxes.get(inbox.getUuid(), GmailInboxAuthorization.class).getLastDateRead());
	}

	@Test
	void aHelpdeskMailboxIsScannedOverImap() throws Exception {
		var server = MailboxServer.start(0, 0, 0);
		try {
			server.addMailbox("accounts@127.0.0.1", "accounts", "secret");
			send(server, "Receipt 3001", INVOICE, "text/html");
			// Jsoup's text() strips the tags, so the same pairs arrive in a text/plain body.
			send(server, "Receipt 3002", Jsoup.parse(INVOICE).text(), "text/plain");
			var starter = new EmailConversationStarter();
			starter.setName("Accounts " + UUID.randomUUID());
			starter.setInboxType(InboxType.IMAP);
			starter.setHostname("127.0.0.1");
			starter.setPort(server.getImapPort());
			starter.setUseSSL(false);
			starter.setUsername("accounts");
			starter.setPassword("secret");
			// The starter logs in to the local IMAP port without SSL, using the mailbox's login.
			starters.saveOrUpdate(starter);

			new Browser(port).get("/read-inbox/" + starter.getUuid());

			var receipt = receiptOf("Receipt 3001");
			assertEquals(120.5, receipt.getTotal());
			// Each mail sent here carries receipt.pdf, so receipts read over IMAP keep their
			// attachment as well.
			assertEquals("receipt.pdf", receipt.getAttachments().iterator().next().getFilename());
			assertEquals(120.5, receiptOf("Receipt 3002").getTotal(), "a plain-text mail is read too");
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the mail server running.
			server.stop();
		}
	}

	@Test
	void theScanPageIsRefusedWhileUnlicensedAndTheAiContextIsThere() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The page is refused by a redirect to the dashboard. The scheme and host are stripped so
		// that only the path is compared.
		assertEquals("/app/ui/dashboard", admin.get("/app/ui/scan/" + UUID.randomUUID()).headers().firstValue("Location")
				.orElse("").replaceAll("^http://[^/]+", ""));
		// The scan's AI context must exist under ExpenseScanningServiceImpl.CONTEXT_SCAN_EXPENSE
		// with this name.
		assertEquals("Expenses: Scan Emails", contexts.getObjectByUUID(ExpenseScanningServiceImpl.CONTEXT_SCAN_EXPENSE).getName());
	}

	/**
	 * Delivers over SMTP a two-part multipart: the body in the given content type and a small PDF
	 * named receipt.pdf.
	 */
	static void send(MailboxServer server, String subject, String content, String type) throws Exception {
		var props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", String.valueOf(server.getSmtpPort()));
		var message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress("billing@acme.example"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress("accounts@127.0.0.1"));
		message.setSubject(subject);
		var body = new MimeBodyPart();
		body.setContent(content, type + "; charset=UTF-8");
		var file = new MimeBodyPart();
		file.setContent("%PDF-1.4 receipt".getBytes(StandardCharsets.UTF_8), "application/pdf");
		file.setFileName("receipt.pdf");
		message.setContent(new MimeMultipart(body, file));
		message.setSentDate(new Date());
		Transport.send(message);
	}
}
