/*
 * Tests MessageService end to end against a MailCatcher SMTP server. The tests cover token filling
 * with reply-to, an unknown id, the fallback from a tenant to the system template, the override
 * frame, and the cloud relay's refusal. Templates are saved through the tenant-aware database
 * under a fixed id, sent, and then read back as the caught MimeMessage for each address.
 */
package com.elvevik.plugins.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.email.MailCatcher;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.sms.hosted.HostedSMSConfiguration;
import com.elvevik.utils.StaticResolver;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class MessageServiceTest {

	/**
	 * Catches the mail the program sends, so each test can look up what arrived at an address.
	 */
	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@Autowired
	MessageService messageService;

	@Autowired
	TenantAwareObjectDatabase<MessageTemplate> templates;

	@Autowired
	TenantService tenantService;

	@Autowired
	SystemSingletonObjectDatabase<HostedSMSConfiguration> hostedConfig;

	@LocalServerPort
	int port;

	static MimeMessage mailTo(String address) throws Exception {
		// The first mail caught for the address; the test fails with a clear message if none
		// arrived.
		return smtp.to(address).stream().findFirst().orElseThrow(() -> new AssertionError("No mail to " + address));
	}

	/**
	 * Saves the template in whatever tenant is current when called, with its UUID as the message
	 * id.
	 */
	MessageTemplate template(String id, String subject, String html) {
		var t = new MessageTemplate();
		t.setUuid(id);
		t.setSubject(subject);
		t.setHtmlText(html);
		templates.saveOrUpdate(t);
		return t;
	}

	@Test
	void templateOfTheIdArrivesFilledFromTheResolver() throws Exception {
		template("ticketService.requesterNewTicket", "Ticket ${ticketId} opened",
				"<p>Dear ${name}, we have your ticket ${ticketId}. ${unknown}</p>");
		var data = new StaticResolver();
		data.addToken("ticketId", 42);
		// A value with a $ group reference and a backslash proves these are inserted literally,
		// not read as regex replacement syntax.
		data.addToken("name", "Ann $1 \\");

		messageService.sendMessage("ticketService.requesterNewTicket", new RecipientHolder("Queue", "queue@desk.test"), data,
				List.of(new RecipientHolder("Ann", "ann@tpl.test")));

		var mail = mailTo("ann@tpl.test");
		assertEquals("Ticket 42 opened", mail.getSubject());
		// ${unknown} has no token in the resolver, so it arrives as written.
		assertEquals("<p>Dear Ann $1 \\, we have your ticket 42. ${unknown}</p>", mail.getContent().toString().trim());
		assertTrue(mail.getContentType().startsWith("text/html"));
		// The replyTo recipient given to sendMessage becomes the mail's Reply-To address.
		assertEquals("queue@desk.test", ((InternetAddress) mail.getReplyTo()[0]).getAddress());
	}

	@Test
	void unknownIdIsNotFoundAndNothingIsSent() throws Exception {
		// The count before the call, so the assertion below shows the failed lookup mailed
		// nothing.
		var before = smtp.count();
		assertThrows(ObjectNotFoundException.class, () -> messageService.sendMessage("no-such-template", new StaticResolver(),
				new RecipientHolder("ben@tpl.test")));
		assertEquals(before, smtp.count());
	}

	@Test
	void tenantWithoutItsOwnTemplateUsesTheSystemOneAndItsOwnWins() throws Exception {
		// Saved outside executeAs, in the tenant the test runs in.
		template("8f168771-79ef-4604-bbdf-d76f4f7dbc52", "System text", "system");
		var tenant = new Tenant("tenant-a", "Tenant A", "a.test", false);

		messageService.sendMessage("8f168771-79ef-4604-bbdf-d76f4f7dbc52", tenant, new StaticResolver(), "cat@tpl.test", "Cat");
		assertEquals("System text", mailTo("cat@tpl.test").getSubject());

		// Saved as tenant A itself, so the next lookup under the same id finds this template
		// first.
		tenantService.executeAs(tenant, () -> template("8f168771-79ef-4604-bbdf-d76f4f7dbc52", "Own text", "own"));
		messageService.sendMessage("8f168771-79ef-4604-bbdf-d76f4f7dbc52", tenant, new StaticResolver(), "dan@tpl.test", "Dan");
		assertEquals("Own text", mailTo("dan@tpl.test").getSubject());
	}

	@Test
	void overrideTemplateFramesMessagesUntilCleared() throws Exception {
		template("f23c8543-d6a0-4a10-aef1-a2fcd13dac71", "Key", "<p>Your key for ${product}</p>");
		var frame = new HTMLTemplate();
		// The frame's own ${vendor} token is filled from the same resolver as the message.
		frame.setHtml("<html><body><h1>${vendor}</h1>${htmlContent}</body></html>");
		var data = new StaticResolver();
		data.addToken("product", "Node");
		data.addToken("vendor", "Acme");

		messageService.setOverrideTemplate(frame);
		try {
			messageService.sendMessage("f23c8543-d6a0-4a10-aef1-a2fcd13dac71", data, new RecipientHolder("eve@tpl.test"));
		} finally {
			// Cleared in finally so a failed send cannot leave the frame on this thread for later
			// sends.
			messageService.clearOverrideTemplate();
		}
		// Sent after the clear, so this copy must arrive without the frame.
		messageService.sendMessage("f23c8543-d6a0-4a10-aef1-a2fcd13dac71", data, new RecipientHolder("fay@tpl.test"));

		assertEquals("<html><body><h1>Acme</h1><p>Your key for Node</p></body></html>",
				mailTo("eve@tpl.test").getContent().toString().trim());
		assertEquals("<p>Your key for Node</p>", mailTo("fay@tpl.test").getContent().toString().trim());
	}

	@Test
	void whileTheCloudServiceIsOnARefusalOfTheRelayIsThrown() throws Exception {
		template("2c0ddaba-110a-4705-8174-32e4b4fe141d", "Code", "${code}");
		var config = hostedConfig.getObject(HostedSMSConfiguration.class);
		// Points the hosted settings' relay at this program's own server and gives them a key, so
		// sendThroughRelay posts to /email here.
		config.setUrl("http://127.0.0.1:" + port);
		config.setPrivateKey(Base64.getUrlEncoder().encodeToString(new byte[32]));
		hostedConfig.saveObject(config);
		messageService.enableCloudService();
		try {
			var e = assertThrows(IllegalStateException.class, () -> messageService.sendMessage("2c0ddaba-110a-4705-8174-32e4b4fe141d",
					new StaticResolver(), List.of(new RecipientHolder("gus@tpl.test"))));
			// The relay's refusal text arrives as the exception's message.
			assertEquals("Invalid signature", e.getMessage());
		} finally {
			messageService.disableCloudService();
		}
		// While the cloud service was on, nothing went out through SMTP, not even after the
		// refusal.
		assertTrue(smtp.to("gus@tpl.test").isEmpty());
	}
}
