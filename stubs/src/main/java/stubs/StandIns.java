/*
 * Starts every stand-in of an outside server on 127.0.0.1 (SMTP, the password range API, Route 53,
 * syslog, the licence store, SendGrid's contacts API) and prints the settings that point the program at them. Breached
 * passwords for the range API may be given as arguments. It prints the mail and syslog lines it
 * receives.
 */
package stubs;

import stubs.breach.PasswordRangeStandIn;
import stubs.licensestore.LicenseStore;
import stubs.route53.Route53StandIn;
import stubs.sendgrid.SendGridStandIn;
import stubs.smtp.SmtpServer;
import stubs.syslog.SyslogStandIn;

public class StandIns {

	public static void main(String[] args) throws Exception {
		var smtp = SmtpServer.start(2525);
		var breach = PasswordRangeStandIn.start(8091, args);
		var route53 = Route53StandIn.start(8092, "example.com");
		var syslog = SyslogStandIn.start(5514);
		var store = LicenseStore.start(9443);
		var sendGrid = SendGridStandIn.start(8093);
		System.out.println("Stand-ins running: SMTP 2525, password range API 8091, Route 53 8092 (zone example.com),"
				+ " syslog 5514 (UDP and TCP), licence store 9443 (refuses every licence), SendGrid contacts 8093.");
		System.out.println("Start the program with:");
		System.out.println("  -Delvevik.mail.host=127.0.0.1 -Delvevik.mail.port=" + smtp.getPort()
				+ " -Delvevik.breach.rangeUrl=" + breach.getUrl()
				+ " -Delvevik.route53.endpoint=http://127.0.0.1:8092"
				+ " -Delvevik.licenseServer=127.0.0.1:" + store.getPort()
				+ " -Delvevik.sendgrid.host=" + sendGrid.getHost()
				+ " -Djavax.net.ssl.trustStore=" + store.getTrustStore()
				+ " -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12");
		System.out.println("and set the syslog server to 127.0.0.1:5514 at /app/ui/config/syslogConfiguration.");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			smtp.stop();
			breach.stop();
			route53.stop();
			store.stop();
			sendGrid.stop();
			try {
				syslog.stop();
			} catch (java.io.IOException e) {
				// ends with the process
			}
		}));
		// Tells what arrives: each mail's recipients and subject, each syslog line.
		int mails = 0, lines = 0;
		while (true) {
			Thread.sleep(1000);
			var received = smtp.getMessages();
			for (; mails < received.size(); mails++) {
				var m = received.get(mails);
				System.out.println("Mail to " + java.util.Arrays.toString(m.getAllRecipients()) + ": " + m.getSubject());
			}
			var logged = syslog.lines();
			for (; lines < logged.size(); lines++) {
				System.out.println("Syslog (" + logged.get(lines).protocol() + "): " + logged.get(lines).text());
			}
		}
	}
}
