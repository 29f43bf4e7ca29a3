/*
 * Drives EmailNotificationService against the MailCatcher receiver and checks the MIME messages it
 * receives. The tests cover one mail per recipient with subject, HTML body and reply-to; a plain
 * body plus attachment sent as a two-part multipart; placeholder expansion and blocking; a failed
 * connection; and the parsing of written addresses. Mails are looked up by their first To address,
 * and each test uses addresses of its own, so no test sees another's mail.
 */
package com.elvevik.plugins.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ProgramTest;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.test.util.ReflectionTestUtils;

@ProgramTest
class EmailNotificationServiceTest {

	/**
	 * Registered statically, so its beforeAll runs once for the class and one receiver collects
	 * the mail of every test below.
	 */
	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@Autowired
	EmailNotificationService emailService;

	@Test
	void mailReachesEachRecipientWithSubjectBodyAndReplyTo() throws Exception {
		// Passing an empty array means no attachments, and with html true the single-part body
		// goes out as text/html. Bob has no name, so only Ann's To address carries a personal
		// name.
		emailService.sendEmail("Quota exceeded", "<p>Buy credits</p>", "Support", "support@vendor.test",
				new RecipientHolder[] { new RecipientHolder("Ann", "ann@mail.test"), new RecipientHolder("bob@mail.test") },
				true, new EmailAttachment[0]);

		for (var address : List.of("ann@mail.test", "bob@mail.test")) {
			var mails = smtp.to(address);
			assertEquals(1, mails.size(), address);
			var mail = mails.get(0);
			// sendEmail builds a separate MimeMessage for each recipient, so each mail names only
			// its own addressee in To.
			assertEquals(1, mail.getRecipients(Message.RecipientType.TO).length, "each recipient gets a mail of its own");
			assertEquals("Quota exceeded", mail.getSubject());
			assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());
			assertEquals("<p>Buy credits</p>", mail.getContent().toString().trim());
			assertEquals("support@vendor.test", ((InternetAddress) mail.getReplyTo()[0]).getAddress());
		}
		assertEquals("Ann", ((InternetAddress) smtp.to("ann@mail.test").get(0).getRecipients(Message.RecipientType.TO)[0]).getPersonal());
	}

	@Test
	void plainTextWithAttachmentTravelsAsTwoParts() throws Exception {
		// A new stream is built on each call; the service calls getInputStream once per recipient
		// while it builds the multipart.
		var attachment = new EmailAttachment("license.txt", "text/plain") {
			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream("KEY-123".getBytes(StandardCharsets.UTF_8));
			}
		};
		emailService.sendEmail("Your licence", "Attached", new RecipientHolder[] { new RecipientHolder("carl@mail.test") },
				false, attachment);

		var mail = smtp.to("carl@mail.test").get(0);
		var parts = (MimeMultipart) mail.getContent();
		// The body comes first, then one part per attachment, in the order the service adds them.
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/plain"));
		assertEquals("Attached", parts.getBodyPart(0).getContent().toString().trim());
		assertEquals("license.txt", parts.getBodyPart(1).getFileName());
		assertEquals("KEY-123", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void placeholderAddressesExpandAndBlockedOrEmptyAddressesGetNothing() throws Exception {
		// A separate instance, so replacing its expanders and blockers by reflection leaves the
		// injected emailService unchanged for the other tests.
		var service = App.wire(new EmailNotificationService());
		EmailRecipientExpander customers = new EmailRecipientExpander() {
			public boolean isExpanding(String email) {
				return email.endsWith("@customers.product");
			}

			public java.util.Iterator<RecipientHolder> iterateUsers(String email) {
				return List.of(new RecipientHolder("dan@mail.test"), new RecipientHolder("helpdesk@mail.test")).iterator();
			}
		};
		MessageBlocker loop = () -> (Collection<String>) List.of("HELPDESK@mail.test");
		ReflectionTestUtils.setField(service, "expanders",
				new StaticListableBeanFactory(Map.of("e", customers)).getBeanProvider(EmailRecipientExpander.class));
		ReflectionTestUtils.setField(service, "blockers",
				new StaticListableBeanFactory(Map.of("b", loop)).getBeanProvider(MessageBlocker.class));

		service.sendEmail("Release", "New version", new RecipientHolder[] { new RecipientHolder("all@customers.product"),
				new RecipientHolder("Nobody", null), new RecipientHolder("eve@mail.test") }, false);

		assertEquals(1, smtp.to("dan@mail.test").size());
		assertEquals(1, smtp.to("eve@mail.test").size());
		assertEquals(0, smtp.to("helpdesk@mail.test").size(), "a blocked address gets nothing, whatever its case");
		assertEquals(0, smtp.to("all@customers.product").size(), "a placeholder is not mailed itself");
	}

	@Test
	void serverThatCannotBeReachedFailsNamingTheRecipient() throws Exception {
		// Binding port 0 and then closing the socket gives a port nothing listens on, so the
		// connection fails and sendEmail wraps the MessagingException in an IllegalStateException
		// that names the address.
		int closed;
		try (var socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty(EmailNotificationService.PORT, String.valueOf(closed));
		try {
			var e = assertThrows(IllegalStateException.class, () -> emailService.sendEmail("Hello", "Text",
					new RecipientHolder[] { new RecipientHolder("fay@mail.test") }, false));
			assertTrue(e.getMessage().contains("fay@mail.test"), e.getMessage());
		} finally {
			// Restores the receiver's port so that later tests in the class still reach it.
			System.setProperty(EmailNotificationService.PORT, String.valueOf(smtp.port()));
		}
	}

	@Test
	void writtenAddressGivesItsBareAddressAndNonsenseIsRefused() {
		// Surrounding blanks are trimmed first, and the strict InternetAddress parse drops the
		// display name.
		assertEquals("gus@mail.test", emailService.getEmailAddress(" Gus Grey <gus@mail.test> "));
		assertEquals("gus@mail.test", emailService.getEmailAddress("gus@mail.test"));
		// The strict parse refuses a value with spaces and no @, and the AddressException is
		// rethrown as an IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> emailService.getEmailAddress("not an address"));
	}
}
