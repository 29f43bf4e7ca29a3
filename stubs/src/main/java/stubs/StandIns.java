/*
 * Starts every stand-in of an outside server on 127.0.0.1 (SMTP, the password range API, Route 53,
 * syslog, the licence store, the update server, the Telegram Bot API, Twilio, SendGrid's contacts
 * API, Stripe) and prints the settings that point the program at them. Breached passwords for the range
 * API may be given as arguments; the update server offers the version of the system property updates.version (default
 * 1.0.0). It prints the mail and syslog lines it receives, the messages bots send, and the SMS and
 * calls Twilio is asked for.
 */
package stubs;

import stubs.breach.PasswordRangeStandIn;
import stubs.licensestore.LicenseStore;
import stubs.route53.Route53StandIn;
import stubs.sendgrid.SendGridStandIn;
import stubs.stripe.StripeStandIn;
import stubs.smtp.SmtpServer;
import stubs.syslog.SyslogStandIn;
import stubs.telegram.TelegramStandIn;
import stubs.twilio.TwilioStandIn;
import stubs.updates.UpdateServer;

public class StandIns {

	public static void main(String[] args) throws Exception {
		var smtp = SmtpServer.start(2525);
		var breach = PasswordRangeStandIn.start(8091, args);
		var route53 = Route53StandIn.start(8092, "example.com");
		var syslog = SyslogStandIn.start(5514);
		var store = LicenseStore.start(9443);
		var updates = UpdateServer.start(8093, System.getProperty("updates.version", "1.0.0"));
		var telegram = TelegramStandIn.start(8094);
		var twilio = TwilioStandIn.start(8095);
		var sendGrid = SendGridStandIn.start(8096);
		var stripe = new StripeStandIn().start(8097);
		System.out.println("Stand-ins running: SMTP 2525, password range API 8091, Route 53 8092 (zone example.com),"
				+ " syslog 5514 (UDP and TCP), licence store 9443 (refuses every licence), update server 8093,"
				+ " Telegram Bot API 8094, Twilio 8095, SendGrid contacts 8096, Stripe 8097 (takes no payment).");
		System.out.println("Start the program with:");
		System.out.println("  -Delvevik.mail.host=127.0.0.1 -Delvevik.mail.port=" + smtp.getPort()
				+ " -Delvevik.breach.rangeUrl=" + breach.getUrl()
				+ " -Delvevik.route53.endpoint=http://127.0.0.1:8092"
				+ " -Delvevik.telegram.apiUrl=" + telegram.getUrl()
				+ " -Delvevik.licenseServer=127.0.0.1:" + store.getPort()
				+ " -Delvevik.updateUrl=" + updates.getUrl()
				+ " -Delvevik.twilio.url=" + twilio.getUrl()
				+ " -Delvevik.sendgrid.host=" + sendGrid.getHost()
				+ " -Delvevik.stripe.apiBase=" + stripe.getUrl()
				+ " -Djavax.net.ssl.trustStore=" + store.getTrustStore()
				+ " -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12");
		System.out.println("and set the syslog server to 127.0.0.1:5514 at /app/ui/config/syslogConfiguration.");
		System.out.println("Write to a bot: curl -d chat_id=1 -d text=Hello " + telegram.getUrl() + "/stand-in/bot<token>/message");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			smtp.stop();
			breach.stop();
			route53.stop();
			store.stop();
			updates.stop();
			telegram.stop();
			twilio.stop();
			sendGrid.stop();
			stripe.stop();
			try {
				syslog.stop();
			} catch (java.io.IOException e) {
				// ends with the process
			}
		}));
		// Tells what arrives: each mail's recipients and subject, each syslog line, each bot message,
		// each SMS and call.
		int mails = 0, lines = 0, replies = 0, sms = 0, calls = 0;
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
			var bots = telegram.sent();
			for (; replies < bots.size(); replies++) {
				System.out.println("Telegram bot to chat " + bots.get(replies).chatId() + ": " + bots.get(replies).text());
			}
			for (; sms < twilio.getMessages().size(); sms++) {
				System.out.println("SMS to " + twilio.getMessages().get(sms).to() + ": " + twilio.getMessages().get(sms).body());
			}
			for (; calls < twilio.getCalls().size(); calls++) {
				System.out.println("Call to " + twilio.getCalls().get(calls).to() + ": " + twilio.getCalls().get(calls).twiml());
			}
		}
	}
}
