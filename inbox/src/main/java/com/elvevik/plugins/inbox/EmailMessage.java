package com.elvevik.plugins.inbox;

import java.util.List;

/**
 * A message read from an inbox.
 */
public record EmailMessage(String rawSource, String subject, String htmlBody, String plainBody, String[] from,
		String[] replyTo, String[] to, String[] cc, List<EmailAttachment> attachments) {
}
