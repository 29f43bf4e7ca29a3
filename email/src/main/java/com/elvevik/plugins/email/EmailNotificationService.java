package com.elvevik.plugins.email;

import com.elvevik.api.app.PropertyService;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends mail over SMTP to the server named by the settings elvevik.mail.host and
 * elvevik.mail.port, from the address of elvevik.mail.from. Each recipient gets a mail of its own;
 * a placeholder address is first expanded by the EmailRecipientExpander that takes it, and an
 * address some MessageBlocker names gets nothing.
 */
@Service
public class EmailNotificationService {

	static Logger log = LoggerFactory.getLogger(EmailNotificationService.class);

	public static final String HOST = "elvevik.mail.host";
	public static final String PORT = "elvevik.mail.port";
	public static final String FROM = "elvevik.mail.from";

	@Autowired
	private PropertyService propertyService;

	// Looked up when a mail is sent: a blocker may itself rest on a service that sends mail.
	@Autowired
	private ObjectProvider<EmailRecipientExpander> expanders;

	@Autowired
	private ObjectProvider<MessageBlocker> blockers;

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
	 *
	 * @throws IllegalStateException where the server does not take a mail
	 */
	public void sendEmail(String subject, String text, String replyToName, String replyToEmail,
			RecipientHolder[] recipients, boolean html, EmailAttachment... attachments) {

		var blocked = blockedAddresses();
		var session = session();
		for (var recipient : expand(recipients)) {
			if (StringUtils.isBlank(recipient.getEmail())) {
				log.warn("Not sending '{}' to {}: no e-mail address", subject, recipient.getName());
				continue;
			}
			if (blocked.contains(recipient.getEmail().trim().toLowerCase())) {
				log.info("Not sending '{}' to {}: the address is blocked", subject, recipient.getEmail());
				continue;
			}
			try {
				var message = new MimeMessage(session);
				message.setFrom(new InternetAddress(propertyService.getString(FROM, "noreply@localhost")));
				if (StringUtils.isNotBlank(replyToEmail)) {
					message.setReplyTo(new InternetAddress[] { new InternetAddress(replyToEmail, replyToName, "UTF-8") });
				}
				message.setRecipient(Message.RecipientType.TO,
						new InternetAddress(recipient.getEmail().trim(), recipient.getName(), "UTF-8"));
				message.setSubject(StringUtils.defaultString(subject), "UTF-8");
				var subtype = html ? "html" : "plain";
				if (attachments.length == 0) {
					message.setText(StringUtils.defaultString(text), "UTF-8", subtype);
				} else {
					var multipart = new MimeMultipart();
					var body = new MimeBodyPart();
					body.setText(StringUtils.defaultString(text), "UTF-8", subtype);
					multipart.addBodyPart(body);
					for (var attachment : attachments) {
						var part = new MimeBodyPart();
						try (InputStream in = attachment.getInputStream()) {
							part.setDataHandler(new DataHandler(new ByteArrayDataSource(in, attachment.getContentType())));
						}
						part.setFileName(attachment.getFilename());
						multipart.addBodyPart(part);
					}
					message.setContent(multipart);
				}
				Transport.send(message);
			} catch (MessagingException | IOException e) {
				throw new IllegalStateException(
						String.format("Could not send '%s' to %s: %s", subject, recipient.getEmail(), e.getMessage()), e);
			}
		}
	}

	/**
	 * The bare address of a written address such as "Name <name@example.com>".
	 *
	 * @throws IllegalArgumentException where the value is no e-mail address
	 */
	public String getEmailAddress(String value) {
		try {
			return new InternetAddress(StringUtils.trimToEmpty(value), true).getAddress();
		} catch (AddressException e) {
			throw new IllegalArgumentException(value + " is not a valid e-mail address");
		}
	}

	private Session session() {
		var props = new Properties();
		props.put("mail.smtp.host", propertyService.getString(HOST, "localhost"));
		props.put("mail.smtp.port", propertyService.getString(PORT, "25"));
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		return Session.getInstance(props);
	}

	private List<RecipientHolder> expand(RecipientHolder[] recipients) {
		var all = new ArrayList<RecipientHolder>();
		for (var recipient : recipients) {
			var expander = recipient.getEmail() == null ? null
					: expanders.orderedStream().filter(e -> e.isExpanding(recipient.getEmail())).findFirst().orElse(null);
			if (expander == null) {
				all.add(recipient);
			} else {
				expander.iterateUsers(recipient.getEmail()).forEachRemaining(all::add);
			}
		}
		return all;
	}

	private Set<String> blockedAddresses() {
		var blocked = new HashSet<String>();
		blockers.orderedStream().forEach(b -> b.getBlockedAddresses().forEach(a -> blocked.add(a.trim().toLowerCase())));
		return blocked;
	}
}
