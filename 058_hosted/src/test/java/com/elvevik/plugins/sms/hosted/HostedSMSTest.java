/*
 * Sends SMS through the hosted client to this program's own messaging relay, while the registered
 * TwilioCatcher collects what the relay passes on to the provider. Before each test an
 * administrator enables the provider settings, and configure points the hosted settings at this
 * program's port, signed with the messaging configuration's private key. After each test the
 * provider is switched off and the key cleared. The tests cover a send that uses one credit, a
 * send signed with another key that is refused and reaches nothing, and a dashboard widget that
 * shows the credits and a purchase form.
 */
package com.elvevik.plugins.sms.hosted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.plugins.messaging.MessagingConfiguration;
import com.elvevik.plugins.messaging.MessagingTest;
import com.elvevik.plugins.twilio.TwilioCatcher;

import java.util.Base64;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The hosted SMS client against the messaging relay of this program (035), its settings pointed at
 * 127.0.0.1.
 */
@ProgramTest
class HostedSMSTest {

	@RegisterExtension
	static TwilioCatcher twilio = new TwilioCatcher();

	@LocalServerPort
	int port;

	@Autowired
	HostedSMSProvider provider;

	@Autowired
	SystemSingletonObjectDatabase<HostedSMSConfiguration> hostedConfig;

	@Autowired
	SingletonObjectDatabase<MessagingConfiguration> messageConfig;

	@Autowired
	PropertyService propertyService;

	Browser admin;

	@BeforeEach
	void pointAtTheRelay() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertEquals(200, admin.postJson("/app/api/objects/smsProvider", "{\"enabled\":true,\"accountSid\":\"ACtest\","
				+ "\"authToken\":\"secret\",\"messageServiceSid\":\"MGtest\",\"phoneNumbers\":[\"+14155550100\"]}").statusCode());
		// The hosted settings stay disabled here. The first two tests call the provider directly,
		// and only the widget test switches the settings on.
		configure(false, messageConfig.getObject(MessagingConfiguration.class).getPrivateKey());
	}

	@AfterEach
	void twilioOff() throws Exception {
		admin.postJson("/app/api/objects/smsProvider", "{\"enabled\":false}");
		configure(false, null);
	}

	/**
	 * Reads the stored singleton, changes all three fields and saves it, so each test's settings
	 * fully replace those of the test before.
	 */
	void configure(boolean enabled, String privateKey) {
		var config = hostedConfig.getObject(HostedSMSConfiguration.class);
		config.setEnabled(enabled);
		config.setUrl("http://127.0.0.1:" + port);
		config.setPrivateKey(privateKey);
		hostedConfig.saveObject(config);
	}

	String account() {
		// The account id is the system property messaging.uuid, and a random UUID is saved on the
		// first read. Every later call therefore returns the same id, which is why the widget test
		// can compare it with the form.
		return propertyService.getSystemStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
	}

	@Test
	void anSmsSentThroughTheRelayTakesACreditAndReachesTheProvider() throws Exception {
		// Gives this account a quota of 100 credits, which the assertions below read back.
		MessagingTest.instance(account(), 100, null);

		provider.sendSMS("+447700900201", "Your code is 2468");

		// The last message caught is the one just sent.
		var sent = twilio.standIn().getMessages().get(twilio.standIn().getMessages().size() - 1);
		assertEquals("+447700900201", sent.to());
		assertEquals("Your code is 2468", sent.body());
		var credits = provider.getSMSAccount().orElseThrow();
		assertEquals(100, credits.getQuota());
		assertEquals(1, credits.getSent());
	}

	@Test
	void aSendSignedWithAnotherKeyIsRefused() throws Exception {
		MessagingTest.instance(account(), 20, null);
		// A key other than the messaging configuration's one, so the relay's signature check
		// fails.
		configure(false, Base64.getUrlEncoder().encodeToString(new byte[32]));
		var before = twilio.standIn().getMessages().size();

		var e = assertThrows(IllegalStateException.class, () -> provider.sendSMS("+447700900202", "Forged"));

		assertEquals("Invalid signature", e.getMessage());
		// Nothing new reached the provider, and the account lookup also comes back empty under the
		// wrong key.
		assertEquals(before, twilio.standIn().getMessages().size());
		assertTrue(provider.getSMSAccount().isEmpty());
	}

	@Test
	void theWidgetShowsTheCreditsAndOffersAPurchase() throws Exception {
		MessagingTest.instance(account(), 30, null);
		configure(true, messageConfig.getObject(MessagingConfiguration.class).getPrivateKey());

		var dashboard = Jsoup.parse(admin.get("/app/ui/dashboard").body());

		assertEquals("30", dashboard.getElementById("creditsRemaining").val());
		assertEquals("30", dashboard.getElementById("creditsTotal").val());
		// The purchase form posts to /smsPurchase on the configured address. Its hidden fields
		// carry the account id and a return address under /app/ui/processing/, and its heading
		// reports 0 of 30 credits used.
		var form = dashboard.selectFirst("form[action=http://127.0.0.1:" + port + "/smsPurchase]");
		assertEquals(account(), form.selectFirst("input[name=account]").val());
		assertTrue(form.selectFirst("input[name=returnTo]").val().contains("/app/ui/processing/"));
		assertEquals("0 of 30 credits used", form.parent().selectFirst("h6").text());
	}
}
