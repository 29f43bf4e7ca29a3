package com.elvevik.plugins.email;

import org.springframework.stereotype.Service;

/**
 * Sends mail over SMTP.
 */
@Service
public class EmailNotificationService {

	/**
	 * Sends the mail to each recipient; html tells whether the text is HTML or plain.
	 */
	public void sendEmail(String subject, String text, RecipientHolder[] recipients, boolean html,
			EmailAttachment... attachments) {
		sendEmail(subject, text, null, null, recipients, html, attachments);
	}

	/**
	 * Sends the mail to each recipient with that reply-to address (none where replyToEmail is
	 * blank); html tells whether the text is HTML or plain.
	 */
	public void sendEmail(String subject, String text, String replyToName, String replyToEmail,
			RecipientHolder[] recipients, boolean html, EmailAttachment... attachments) {
		throw new UnsupportedOperationException("Not yet written");
	}

	/**
	 * The bare address of a written address such as "Name <name@example.com>".
	 */
	public String getEmailAddress(String value) {
		throw new UnsupportedOperationException("Not yet written");
	}
}
