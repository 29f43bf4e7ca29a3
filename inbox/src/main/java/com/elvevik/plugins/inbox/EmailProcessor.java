/*
 * Receives each message that InboxProcessor downloads, already split into its parts.
 */
package com.elvevik.plugins.inbox;

import jakarta.mail.Address;

import java.util.Date;

/**
 * Takes each message that an {@link InboxProcessor} downloads.
 */
public interface EmailProcessor {

	/**
	 * A missing To or Cc arrives as an empty array, and a missing HTML body as null.
	 */
	void processEmail(Address[] from, Address[] replyTo, Address[] to, Address[] cc, String subject, String textContent,
			String htmlContent, String rawSource, Date sent, Date received, String messageId, String threadId,
			EmailAttachment... attachments);
}
