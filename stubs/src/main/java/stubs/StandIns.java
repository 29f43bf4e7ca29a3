/*
 * Starts every stand-in of an outside server on 127.0.0.1 (SMTP, the password range API, Route 53,
 * syslog, the licence store, the update server, the Telegram Bot API, Twilio, S3-compatible
 * storage, the EC2 instance metadata service, the Gemini (and Gemini Live), Anthropic, OpenAI and Ollama APIs, Yubico
 * OTP validation, reCAPTCHA Enterprise, Duo, GitHub and GitLab, SendGrid's contacts API, Stripe, Xero, a
 * Windows domain controller, Google sign-in with the Gmail API) and
 * prints the settings that point the program at them. Breached passwords for the range API may be
 * given as arguments; the update server offers
 * the version of the system property updates.version (default 1.0.0). It prints the mail (its
 * subject and text) and syslog lines it receives, the messages bots send, and the SMS and calls Twilio is asked for.
 */
package stubs;

import stubs.anthropic.AnthropicStandIn;
import stubs.breach.PasswordRangeStandIn;
import stubs.duo.DuoStandIn;
import stubs.ec2.InstanceMetadataStandIn;
import stubs.gemini.GeminiStandIn;
import stubs.git.RepositoryHistory;
import stubs.github.GitHubStandIn;
import stubs.gmail.GmailStandIn;
import stubs.gitlab.GitLabStandIn;
import stubs.licensestore.LicenseStore;
import stubs.openai.OpenAIStandIn;
import stubs.recaptcha.RecaptchaStandIn;
import stubs.route53.Route53StandIn;
import stubs.s3.S3StandIn;
import stubs.sendgrid.SendGridStandIn;
import stubs.stripe.StripeStandIn;
import stubs.smtp.SmtpServer;
import stubs.syslog.SyslogStandIn;
import stubs.telegram.TelegramStandIn;
import stubs.twilio.TwilioStandIn;
import stubs.updates.UpdateServer;
import stubs.yubico.YubicoValidationStandIn;

public class StandIns {

	public static void main(String[] args) throws Exception {
		var smtp = SmtpServer.start(2525);
		var mailboxes = stubs.mailbox.MailboxServer.start(8160, 8161, 8162);
		mailboxes.addMailbox("helpdesk@127.0.0.1", "helpdesk", "helpdesk");
		var breach = PasswordRangeStandIn.start(8091, args);
		var route53 = Route53StandIn.start(8092, "example.com");
		var syslog = SyslogStandIn.start(5514);
		var store = LicenseStore.start(9443);
		var updates = UpdateServer.start(8093, System.getProperty("updates.version", "1.0.0"));
		var telegram = TelegramStandIn.start(8094);
		var twilio = TwilioStandIn.start(8095);
		var sendGrid = SendGridStandIn.start(8104);
		var stripe = new StripeStandIn().start(8105);
		var s3 = S3StandIn.start(8096, "attachments", "elvevik-ssl-certificates");
		var ec2 = InstanceMetadataStandIn.start(8097);
		var yubico = YubicoValidationStandIn.start(8101);
		var yubicoKey = yubico.addClient(1);
		var yubikey = yubico.newKey();
		var recaptcha = RecaptchaStandIn.start(8102);
		var recaptchaKey = recaptcha.addProject("elvevik");
		var gemini = GeminiStandIn.start(8098, "gemini-2.5-flash");
		var live = stubs.gemini.GeminiLiveStandIn.start(8120);
		var anthropic = AnthropicStandIn.start(8099, "claude-sonnet-4-5");
		var openai = OpenAIStandIn.start(8100, "gpt-4o-mini");
		// Ollama's own address, the default of its setting.
		var ollama = OpenAIStandIn.start(11434, "llama3.2");
		var duo = DuoStandIn.start(8103, "api-standin.duo.test");
		var duoClient = duo.addClient();
		// One trust store for the program: the licence store's certificate and Duo's.
		var trust = java.security.KeyStore.getInstance("PKCS12");
		try (var in = java.nio.file.Files.newInputStream(store.getTrustStore()); var duoIn = java.nio.file.Files.newInputStream(duo.getTrustStore())) {
			trust.load(in, "changeit".toCharArray());
			var duoTrust = java.security.KeyStore.getInstance("PKCS12");
			duoTrust.load(duoIn, "changeit".toCharArray());
			trust.setCertificateEntry("duo", duoTrust.getCertificate("duo"));
		}
		// Setting javax.net.ssl.trustStore replaces the JDK's default trust store. A program
		// started with the printed flags then trusts only the certificates in this merged file,
		// and not the public authorities that the real services' certificates chain to.
		var trustStore = java.nio.file.Files.createTempFile("standins", ".p12");
		try (var out = java.nio.file.Files.newOutputStream(trustStore)) {
			trust.store(out, "changeit".toCharArray());
		}
		var github = GitHubStandIn.start(8110, RepositoryHistory.sample(), "stand-in-token");
		var gitlab = GitLabStandIn.start(8111, RepositoryHistory.sample(), "stand-in-token");
		var xero = stubs.xero.XeroStandIn.start(8135);
		var fcm = stubs.fcm.FcmStandIn.start(8170);
		var whatsMyIp = stubs.whatsmyip.WhatsMyIpStandIn.start(8175);
		System.out.println("Stand-ins running: SMTP 2525, password range API 8091, Route 53 8092 (zone example.com),"
				+ " syslog 5514 (UDP and TCP), licence store 9443 (refuses every licence), update server 8093,"
				+ " Telegram Bot API 8094, Twilio 8095, S3 8096 (buckets attachments and elvevik-ssl-certificates),"
				+ " EC2 instance metadata 8097 (not an EC2 instance), Gemini API 8098, Anthropic API 8099, OpenAI API 8100,"
				+ " Ollama API 11434, Yubico OTP validation 8101, reCAPTCHA Enterprise 8102, Duo 8103, GitHub API 8110,"
				+ " GitLab API 8111, SendGrid contacts 8104, Stripe 8105 (takes no payment), FCM 8170 (keeps pushes,"
				+ " GET /stand-in/messages), external-address service 8175, Gemini Live (Vertex AI) 8120.");
		System.out.println("Mailboxes: mail to helpdesk@127.0.0.1 over SMTP 8160, read as helpdesk/helpdesk over IMAP 8161"
				+ " or POP3 8162 (an inbox's host 127.0.0.1 and port).");
		System.out.println("Start the program with:");
		System.out.println("  -Delvevik.mail.host=127.0.0.1 -Delvevik.mail.port=" + smtp.getPort()
				+ " -Delvevik.breach.rangeUrl=" + breach.getUrl()
				+ " -Delvevik.route53.endpoint=http://127.0.0.1:8092"
				+ " -Delvevik.telegram.apiUrl=" + telegram.getUrl()
				+ " -Delvevik.licenseServer=127.0.0.1:" + store.getPort()
				+ " -Delvevik.updateUrl=" + updates.getUrl()
				+ " -Delvevik.callback.updateUrl=" + updates.getUrl()
				+ " -Delvevik.twilio.url=" + twilio.getUrl()
				+ " -Delvevik.yubico.url=" + yubico.getUrl()
				+ " -Delvevik.recaptcha.url=" + recaptcha.getUrl()
				+ " -Delvevik.duo.proxy=" + duo.getProxy() + " -Delvevik.duo.caCerts=" + duo.getPin()
				+ " -Delvevik.ec2.metadataUrl=" + ec2.getUrl()
				+ " -Delvevik.files.storage=425ff249-45c6-4d40-a8a8-ed75fee4cbf4"
				+ " -Delvevik.ai.gemini.baseUrl=" + gemini.getUrl() + " -Delvevik.ai.anthropic.baseUrl=" + anthropic.getUrl()
				+ " -Delvevik.ai.openai.baseUrl=" + openai.getUrl()
				+ " -Delvevik.ai.vertex.baseUrl=" + live.getUrl() + " -Delvevik.ai.vertex.caCert=" + live.getCaCert()
				+ " -Delvevik.ai.vertex.apiKey=stand-in"
				+ " -Delvevik.sendgrid.host=" + sendGrid.getHost()
				+ " -Delvevik.stripe.apiBase=" + stripe.getUrl()
				+ " -Delvevik.fcm.url=http://127.0.0.1:" + fcm.getPort()
				+ " -Delvevik.vpn.whatsMyIpUrl=" + whatsMyIp.getUrl()
				+ " -Djavax.net.ssl.trustStore=" + trustStore
				+ " -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12");
		System.out.println("and set the syslog server to 127.0.0.1:5514 at /app/ui/config/syslogConfiguration, and"
				+ " save endpointUrl " + s3.getEndpoint() + " and bucket attachments through the objects API,"
				+ " /app/api/objects/s3CompatibleStorageConfig; give the AI providers any API key (apiKey of"
				+ " geminiConfiguration, anthropicConfiguration and openaiConfiguration, through the objects API).");
		System.out.println("AI Verify (008): add -Delvevik.plugins.disabled=none to enable it (then every user without"
				+ " face and voice prints enrols at sign-in, at /app/ui/ai-training).");
		System.out.println("Changelogs: save changelogArchitectConfig with sourceProviders {type GITHUB, apiUrl "
				+ github.getUrl() + " (or GITLAB, " + gitlab.getUrl() + "), auth {token stand-in-token, username acme}},"
				+ " then a gitRelease of repository widgets from baseTag v1.0 to targetTag v1.1 (objects API), with"
				+ " -Delvevik.ai.provider=openai.");
		System.out.println("Xero 8135 (keeps the invoices posted): -Delvevik.xero.identityUrl=" + xero.getUrl()
				+ " -Delvevik.xero.url=" + xero.getUrl() + "; any client id and secret of a vendor are taken.");
		System.out.println("Write to a bot: curl -d chat_id=1 -d text=Hello " + telegram.getUrl() + "/stand-in/bot<token>/message");
		System.out.println("Yubico validation 8101: set client id 1 and secret key " + yubicoKey
				+ " at /app/ui/config/yubikeyConfig; one-time passwords of a Yubikey it knows, in order:");
		for (int i = 0; i < 5; i++) {
			System.out.println("  " + yubikey.touch());
		}
		System.out.println("reCAPTCHA Enterprise 8102: set project elvevik, site key site-1 and API key " + recaptchaKey
				+ " at /app/ui/config/recaptchaEnterpriseConfiguration; tokens (g-recaptcha-response) of a person: "
				+ recaptcha.issueToken("site-1", "login", 0.9) + " " + recaptcha.issueToken("site-1", "login", 0.9)
				+ ", of a bot: " + recaptcha.issueToken("site-1", "login", 0.1));
		System.out.println("Duo 8103: set client id " + duoClient + ", client secret " + duo.secret(duoClient)
				+ " and API hostname api-standin.duo.test at /app/ui/config/duoConfiguration; open the Duo prompt's"
				+ " address with http://127.0.0.1:8103 in place of https://api-standin.duo.test to approve it.");
		var gmail = GmailStandIn.start(8130);
		gmail.addMailbox("expenses@gmail.example", "Expenses");
		gmail.deliver("expenses@gmail.example", "billing@acme.example", "Invoice 1001", "Your invoice",
				"<p>Your invoice from Acme. expense=true companyName=\"Acme Ltd\" total=120.5 currency=GBP </p>",
				com.elvevik.utils.Utils.yesterday(), java.util.Map.of("invoice-1001.pdf", "%PDF-1.4".getBytes()));
		System.out.println("Google sign-in and Gmail 8130 (mailbox expenses@gmail.example, an invoice of yesterday):"
				+ " -Delvevik.gmail.url=" + gmail.getUrl() + "; set gmailSystemConfiguration (any client id and secret,"
				+ " redirectDomain 127.0.0.1:8443) and expenseScanConfig, then open /app/api/gmail/authorize.");
		System.out.println("Hosted SMS (058) through this program's messaging relay (035): in hostedSmsConfiguration set url"
				+ " http://127.0.0.1:8080 and privateKey to messagingConfig's privateKey.");
		var dc = stubs.activedirectory.DomainControllerStandIn.start(8150, "example.test", "dc-admin-password");
		dc.addUser("anna", "Anna Berg", "anna@example.test", "Anna-pass-1", "Staff");
		dc.addUser("olof", "Olof Dahl", "olof@example.test", "Olof-pass-1", "Staff");
		System.out.println("Windows domain controller 8150 (users anna/Anna-pass-1 and olof/Olof-pass-1 in group Staff):"
				+ " POST to /app/api/objects/windowsUserConfiguration {\"connectorType\":\"SSH\",\"hostname\":\"127.0.0.1\","
				+ "\"port\":8150,\"username\":\"Administrator\",\"password\":\"" + dc.getAdminPassword()
				+ "\",\"domainController\":\"dc1.example.test\",\"importGroups\":[\"Staff\"]}");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			smtp.stop();
			mailboxes.stop();
			breach.stop();
			route53.stop();
			store.stop();
			updates.stop();
			telegram.stop();
			twilio.stop();
			s3.stop();
			ec2.stop();
			gemini.stop();
			try {
				live.shutdown();
			} catch (InterruptedException e) {
				// ends with the process
			}
			anthropic.stop();
			openai.stop();
			ollama.stop();
			github.stop();
			gitlab.stop();
			yubico.stop();
			recaptcha.stop();
			duo.stop();
			try {
				dc.stop();
			} catch (java.io.IOException e) {
				// stopping anyway
			}
			gmail.stop();
			sendGrid.stop();
			stripe.stop();
			xero.stop();
			try {
				syslog.stop();
			} catch (java.io.IOException e) {
				// ends with the process
			}
		}));
		// Tells what arrives: each mail's recipients, subject and text, each syslog line, each bot message,
		// each SMS and call.
		int mails = 0, lines = 0, replies = 0, sms = 0, calls = 0;
		while (true) {
			Thread.sleep(1000);
			var received = smtp.getMessages();
			for (; mails < received.size(); mails++) {
				var m = received.get(mails);
				var text = m.getContent() instanceof jakarta.mail.Multipart parts ? parts.getBodyPart(0).getContent() : m.getContent();
				System.out.println("Mail to " + java.util.Arrays.toString(m.getAllRecipients()) + ": " + m.getSubject() + "\n" + text);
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
