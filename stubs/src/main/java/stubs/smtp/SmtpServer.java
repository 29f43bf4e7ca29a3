/*
 * Stand-in for the outside mail server (SMTP) that the program sends its mail to: it takes every
 * mail on 127.0.0.1 and keeps it, so that tests and tries can read what was sent. The work is done
 * by subethasmtp's Wiser.
 */
package stubs.smtp;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;

public class SmtpServer {

	private final Wiser wiser;

	private SmtpServer(Wiser wiser) {
		this.wiser = wiser;
	}

	/**
	 * Starts a server on 127.0.0.1 at that port (0 for a free one).
	 */
	public static SmtpServer start(int port) {
		var wiser = Wiser.create(SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress()));
		wiser.start();
		return new SmtpServer(wiser);
	}

	public int getPort() {
		return wiser.getServer().getPortAllocated();
	}

	/**
	 * The mails received so far, oldest first.
	 */
	public List<MimeMessage> getMessages() {
		var messages = new ArrayList<MimeMessage>();
		for (var m : List.copyOf(wiser.getMessages())) {
			try {
				messages.add(m.getMimeMessage());
			} catch (MessagingException e) {
				throw new IllegalStateException(e);
			}
		}
		return messages;
	}

	public void stop() {
		wiser.stop();
	}
}
