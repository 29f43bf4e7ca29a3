package com.elvevik.plugins.email;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import stubs.smtp.SmtpServer;

/**
 * For a test class: the SMTP stand-in on a free port, with the program's mail setting pointed at it,
 * and the mail it has received.
 */
public class MailCatcher implements BeforeAllCallback, AfterAllCallback {

	private SmtpServer smtp;

	@Override
	public void beforeAll(ExtensionContext context) {
		smtp = SmtpServer.start(0);
		System.setProperty(EmailNotificationService.HOST, "127.0.0.1");
		System.setProperty(EmailNotificationService.PORT, String.valueOf(smtp.getPort()));
	}

	@Override
	public void afterAll(ExtensionContext context) {
		System.clearProperty(EmailNotificationService.HOST);
		System.clearProperty(EmailNotificationService.PORT);
		smtp.stop();
	}

	public int port() {
		return smtp.getPort();
	}

	public int count() {
		return smtp.getMessages().size();
	}

	/**
	 * The mail whose first To recipient is the address, oldest first.
	 */
	public List<MimeMessage> to(String address) throws MessagingException {
		var found = new ArrayList<MimeMessage>();
		for (var m : smtp.getMessages()) {
			var to = m.getRecipients(Message.RecipientType.TO);
			if (to != null && ((InternetAddress) to[0]).getAddress().equals(address)) {
				found.add(m);
			}
		}
		return found;
	}
}
