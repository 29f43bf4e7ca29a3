/*
 * Drives the mail path end to end. A local mailbox server takes the requestor's mails over SMTP,
 * and an email conversation starter saved through the objects API reads that mailbox over IMAP.
 * Each forced run of the starter job turns new mail into a conversation or a comment. A public
 * agent comment saved in the admin's name then produces an outgoing mail, read from the
 * MailCatcher, whose subject comes from the templates stored first. The finally block disables the
 * starters and stops the server whatever fails.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.email.EmailConversationStarter;
import com.elvevik.plugins.conversations.starters.email.EmailConversationStarterJob;
import com.elvevik.plugins.email.MailCatcher;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.mailbox.MailboxServer;

/**
 * The helpdesk by mail: a mail to the helpdesk mailbox becomes a conversation, a reply naming its
 * #number becomes a comment on it, and an agent's reply is mailed to the requestor.
 */
@ProgramTest
class HelpdeskMailTest {

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@LocalServerPort
	int port;

	@Autowired
	EmailConversationStarterJob job;

	@Autowired
	SchedulerService scheduler;

	@Autowired
	TenantAwareObjectDatabase<EmailConversationStarter> starters;

	@Autowired
	ConversationService conversations;

	@Autowired
	QueueService queues;

	@Autowired
	TenantAwareObjectDatabase<Comment> comments;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@Test
	void mailBecomesAConversationItsReplyACommentAndTheAgentsReplyIsMailed() throws Exception {
		Templates.store();
		var mail = MailboxServer.start(0, 0, 0);
		try {
			// The mailbox credentials must match the username and password in the starter JSON
			// below, or the job cannot read the incoming mail.
			mail.addMailbox("helpdesk@127.0.0.1", "helpdesk", "secret");
			var browser = new Browser(port);
			browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
			var saved = browser.postJson("/app/api/objects/emailConversationStarter", """
					{"name":"Helpdesk","enabled":true,"queue":{"uuid":"%s"},"queues":[],"inboxType":"IMAP","hostname":"127.0.0.1",
					"port":%d,"useSSL":false,"username":"helpdesk","password":"secret"}"""
					.formatted(queues.getQueueByName("Incoming").getUuid(), mail.getImapPort()));
			assertEquals(200, saved.statusCode(), saved.body());

			send(mail, "Printer jams", "It jams on every page.");
			runJobUntil(() -> conversations.countTable(SearchField.eq("subject", "Printer jams")) == 1);
			var conversation = conversations.collection(SearchField.eq("subject", "Printer jams")).iterator().next();
			assertEquals("kari@example.com", conversation.getRequestor().getEmail());
			assertTrue(commentsOf(conversation).contains("It jams on every page."));

			// The subject carries "#" and the ticket id, e.g. "RE: Printer jams #17" for ticket
			// 17; the count check below proves it was added to the existing conversation rather
			// than opening a second one.
			send(mail, "RE: Printer jams #" + conversation.getTicketId(), "Still jamming.");
			runJobUntil(() -> commentsOf(conversation).contains("Still jamming."));
			assertEquals(1, conversations.countTable(SearchField.eq("subject", "Printer jams")));

			var admin = users.getUser("admin");
			// permissions.as runs the save with the admin's rights; the comment names the admin as
			// responder and is not private.
			permissions.as(admin, () -> {
				var reply = new Comment();
				reply.setConversation(new UUIDReference(conversation.getUuid(), conversation.getSubject()));
				reply.setResponder(admin);
				reply.setHtmlText("<p>Try the other tray.</p>");
				reply.setPrivateComment(false);
				conversations.saveComment(reply);
			});
			var mailed = smtp.to("kari@example.com");
			// Only the last mail to the requestor is checked, as earlier ones may exist; with the
			// stored subject "#${ticketId} ${ticketSubject}", ticket 17 gives "#17 Printer jams".
			assertEquals("#" + conversation.getTicketId() + " Printer jams", mailed.get(mailed.size() - 1).getSubject());
		} finally {
			// Disabling every stored email starter keeps later job runs from reading a mailbox
			// server that is stopped next.
			for (var starter : starters.list(EmailConversationStarter.class)) {
				starter.setEnabled(false);
				starters.saveOrUpdate(starter);
			}
			mail.stop();
		}
	}

	/**
	 * Starts the mail job (as its schedule would) until the condition holds.
	 */
	private void runJobUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each forced run, with a 500 ms sleep after it, so at
		// most 60 runs and about 30 seconds pass before the final assertion fails.
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			scheduler.runNow(job);
			Thread.sleep(500);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Joins the HTML text of every comment on the conversation, one per line, so callers can test
	 * with contains whether a text appears in any comment, whatever its markup.
	 */
	private String commentsOf(Conversation conversation) {
		var text = new StringBuilder();
		for (var c : comments.list(Comment.class, SearchField.eq("conversation.uuid", conversation.getUuid()))) {
			text.append(c.getHtmlText()).append('\n');
		}
		return text.toString();
	}

	private static void send(MailboxServer server, String subject, String text) throws Exception {
		var props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", String.valueOf(server.getSmtpPort()));
		var message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress("kari@example.com", "Kari Nordmann"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress("helpdesk@127.0.0.1"));
		message.setSubject(subject);
		message.setText(text);
		Transport.send(message);
	}
}
