/*
 * Connects to a mailbox's INBOX and walks its messages in folder order. For each message not older
 * than the cut-off date, it writes out the raw source, splits the MIME tree into plain text, HTML
 * and attachments, and calls the EmailProcessor. When messages are not left on the server, each
 * one is flagged deleted right after processing, and the flagged ones are expunged when the folder
 * closes.
 */
package com.elvevik.plugins.inbox;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the messages of a mailbox over IMAP or POP3 and hands each to an {@link EmailProcessor}.
 * Unless they are left on the server, processed messages are deleted from it.
 */
public class InboxProcessor {

	static Logger log = LoggerFactory.getLogger(InboxProcessor.class);

	public void downloadEmails(String protocol, String host, int port, String username, String password,
			boolean leaveOnServer, Boolean ssl, Date after, EmailProcessor processor) throws MessagingException, IOException {
		// With ssl TRUE the protocol gains an s, so imap becomes imaps; false or null keeps the
		// plain protocol.
		var scheme = Boolean.TRUE.equals(ssl) ? protocol + "s" : protocol;
		var session = Session.getInstance(new Properties());
		try (var store = session.getStore(scheme)) {
			store.connect(host, port, username, password);
			var folder = store.getFolder("INBOX");
			// Opened read-write so that the deleted flags set below can be stored.
			folder.open(Folder.READ_WRITE);
			try {
				for (var message : folder.getMessages()) {
					// The received date is used first, the sent date as fallback; a message with
					// neither date is never skipped by the cut-off.
					var date = message.getReceivedDate() == null ? message.getSentDate() : message.getReceivedDate();
					if (after != null && date != null && date.before(after)) {
						continue;
					}
					process(message, processor);
					if (!leaveOnServer) {
						message.setFlag(Flags.Flag.DELETED, true);
					}
				}
			} finally {
				// Expunges only when messages are to be deleted. Because this is in finally,
				// messages flagged before a processing failure are still removed.
				folder.close(!leaveOnServer);
			}
		}
	}

	private void process(Message message, EmailProcessor processor) throws MessagingException, IOException {
		var raw = new ByteArrayOutputStream();
		message.writeTo(raw);
		var text = new StringBuilder();
		var html = new StringBuilder();
		var attachments = new ArrayList<EmailAttachment>();
		collect(message, text, html, attachments);
		// The Message-ID is passed as both the message id and the thread id; a message that is not
		// a MimeMessage gives null for both.
		var messageId = message instanceof MimeMessage m ? m.getMessageID() : null;
		processor.processEmail(message.getFrom(), message.getReplyTo(), recipients(message, Message.RecipientType.TO),
				recipients(message, Message.RecipientType.CC), message.getSubject(), text.toString(), html.isEmpty() ? null : html.toString(),
				raw.toString(StandardCharsets.UTF_8), message.getSentDate(), message.getReceivedDate(), messageId, messageId,
				attachments.toArray(new EmailAttachment[0]));
	}

	private static Address[] recipients(Message message, Message.RecipientType type) throws MessagingException {
		var addresses = message.getRecipients(type);
		return addresses == null ? new Address[0] : addresses;
	}

	private void collect(Part part, StringBuilder text, StringBuilder html, List<EmailAttachment> attachments)
			throws MessagingException, IOException {
		// Checked before the MIME type, so any part with a filename or an attachment disposition,
		// even a text part, is kept whole as bytes and never read as body text.
		if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
			try (var in = part.getInputStream()) {
				attachments.add(new EmailAttachment(part.getFileName(), part.getContentType(), IOUtils.toByteArray(in)));
			}
		} else if (part.isMimeType("multipart/*")) {
			var multipart = (Multipart) part.getContent();
			// Children are visited in order, so several text or HTML parts are joined with no
			// separator. Parts of any other type are dropped.
			for (int i = 0; i < multipart.getCount(); i++) {
				collect(multipart.getBodyPart(i), text, html, attachments);
			}
		} else if (part.isMimeType("text/html")) {
			html.append(part.getContent());
		} else if (part.isMimeType("text/plain")) {
			text.append(part.getContent());
		}
	}
}
