/*
 * Starts a mailbox server and delivers two mails over its SMTP port that differ only in subject.
 * It then downloads them three times: over IMAP leaving them in place, over POP3 deleting them,
 * and over IMAP again to find nothing. The processor records one line per message, built from the
 * subject, first sender, first recipient, text and first attachment.
 */
package com.elvevik.plugins.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import stubs.mailbox.MailboxServer;

/**
 * A mail to a mailbox of the mail stand-in is downloaded over IMAP and over POP3 with its text and
 * attachment; downloaded without being left on the server, it is gone the next time.
 */
@ProgramTest
class InboxProcessorTest {

	@Test
	void mailIsDownloadedOverImapAndPop3() throws Exception {
		// Zero is given for each of the three ports; the bound ports are read back through
		// getSmtpPort, getImapPort and getPop3Port.
		var server = MailboxServer.start(0, 0, 0);
		try {
			server.addMailbox("helpdesk@127.0.0.1", "helpdesk", "secret");
			send(server, "Printer jams #12");
			send(server, "Second");
			List<String> seen = new ArrayList<>();
			EmailProcessor processor = (Address[] from, Address[] replyTo, Address[] to, Address[] cc, String subject,
					String text, String html, String raw, Date sent, Date received, String messageId, String threadId,
					EmailAttachment... attachments) -> {
				try {
					// processEmail declares no checked exceptions, so the IOException from IOUtils
					// is wrapped in an IllegalStateException.
					seen.add(subject + "|" + from[0] + "|" + to[0] + "|" + text.trim() + "|" + attachments[0].getFilename()
							+ "|" + IOUtils.toString(attachments[0].getInputStream(), "UTF-8"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				// The raw source is the whole written message, headers included.
				assertTrue(raw.contains("Subject: " + subject));
			};
			var inbox = new InboxProcessor();
			// With leaveOnServer true, both mails are processed and stay in the mailbox.
			inbox.downloadEmails("imap", "127.0.0.1", server.getImapPort(), "helpdesk", "secret", true, false, null, processor);
			assertEquals(List.of("Printer jams #12|kari@example.com|helpdesk@127.0.0.1|It jams.|log.txt|paper",
					"Second|kari@example.com|helpdesk@127.0.0.1|It jams.|log.txt|paper"), seen);
			seen.clear();
			// The same two mails are still there; leaveOnServer false flags them deleted and
			// expunges them on close.
			inbox.downloadEmails("pop3", "127.0.0.1", server.getPop3Port(), "helpdesk", "secret", false, false, null, processor);
			assertEquals(2, seen.size());
			seen.clear();
			inbox.downloadEmails("imap", "127.0.0.1", server.getImapPort(), "helpdesk", "secret", false, false, null, processor);
			// Nothing is left, so the processor is never called.
			assertEquals(List.of(), seen);
		} finally {
			server.stop();
		}
	}

	private static void send(MailboxServer server, String subject) throws Exception {
		var props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", String.valueOf(server.getSmtpPort()));
		var message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress("kari@example.com"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress("helpdesk@127.0.0.1"));
		message.setSubject(subject);
		var text = new MimeBodyPart();
		text.setText("It jams.");
		var file = new MimeBodyPart();
		// A text part with a filename, so InboxProcessor treats it as the attachment log.txt with
		// content paper.
		file.setText("paper");
		file.setFileName("log.txt");
		message.setContent(new MimeMultipart(text, file));
		Transport.send(message);
	}
}
