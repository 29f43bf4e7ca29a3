/*
 * Sends an SMS through the registered extension, which receives the provider's calls on its own
 * port. Before each test, admin saves enabled provider settings with a messaging service id and
 * sender numbers. After each test the provider is disabled again. Only the last message received
 * is checked: its recipient, service id and body. The provider settings page redirects to the
 * dashboard.
 */
package com.elvevik.plugins.twilio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.sms.SMSService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class TwilioTest {

	@RegisterExtension
	static TwilioCatcher twilio = new TwilioCatcher();

	@LocalServerPort
	int port;

	@Autowired
	SMSService smsService;

	Browser admin;

	@BeforeEach
	void twilioSetUp() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertEquals(200, admin.postJson("/app/api/objects/smsProvider", "{\"enabled\":true,\"accountSid\":\"ACtest\","
				+ "\"authToken\":\"secret\",\"messageServiceSid\":\"MGtest\",\"senderId\":\"Elvevik\","
				+ "\"phoneNumbers\":[\"+14155550100\",\"+442071838700\"]}").statusCode());
	}

	@AfterEach
	void twilioOff() throws Exception {
		admin.postJson("/app/api/objects/smsProvider", "{\"enabled\":false}");
	}

	@Test
	void smsGoesThroughTwilio() {
		smsService.sendMessage("+442071838750", "Your code is 4821");

		// The last message received is the one this test sent, since the list keeps every message
		// since the server started.
		var sent = twilio.standIn().getMessages().get(twilio.standIn().getMessages().size() - 1);
		assertEquals("+442071838750", sent.to());
		assertEquals("MGtest", sent.messagingServiceSid());
		assertEquals("Your code is 4821", sent.body());
	}

	@Test
	void settingsPageIsRefusedWhileUnlicensed() throws Exception {
		// The host is stripped from the Location header, and only the dashboard path is compared.
		assertEquals("/app/ui/dashboard", admin.get("/app/ui/config/smsProvider").headers().firstValue("Location").orElse("")
				.replaceAll("^http://[^/]+", ""));
	}
}
