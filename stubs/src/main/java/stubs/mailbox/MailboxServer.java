/*
 * Stand-in for the outside mail server whose mailboxes the program reads: it takes mail over SMTP
 * into the mailbox of each recipient and serves the mailboxes over IMAP and POP3, on 127.0.0.1. The
 * work is done by GreenMail.
 */
package stubs.mailbox;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailboxServer {

	private final GreenMail greenMail;

	private MailboxServer(GreenMail greenMail) {
		this.greenMail = greenMail;
	}

	/**
	 * Starts SMTP, IMAP and POP3 on 127.0.0.1 at those ports (0 for free ones).
	 */
	public static MailboxServer start(int smtpPort, int imapPort, int pop3Port) {
		var greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		greenMail.start();
		return new MailboxServer(greenMail);
	}

	/**
	 * Creates the mailbox of that address, signed in to with that user and password.
	 */
	public void addMailbox(String address, String user, String password) {
		greenMail.setUser(address, user, password);
	}

	public int getSmtpPort() {
		return greenMail.getSmtp().getPort();
	}

	public int getImapPort() {
		return greenMail.getImap().getPort();
	}

	public int getPop3Port() {
		return greenMail.getPop3().getPort();
	}

	public void stop() {
		greenMail.stop();
	}
}
