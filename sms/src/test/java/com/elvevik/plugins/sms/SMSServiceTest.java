/*
 * Checks how SMSService picks a provider. The first test relies on the test context having no
 * enabled provider, and expects an IllegalStateException whose message names the number. The
 * second gives the service three providers in a set order and expects only the first enabled one
 * to send. Each send is recorded in a shared list as name:number:message.
 */
package com.elvevik.plugins.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ProgramTest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.test.util.ReflectionTestUtils;

@ProgramTest
class SMSServiceTest {

	@Autowired
	SMSService smsService;

	@Test
	void withNoProviderEnabledSendingFailsPlainly() {
		var e = assertThrows(IllegalStateException.class, () -> smsService.sendMessage("+4712345678", "Two errors"));
		assertTrue(e.getMessage().contains("No SMS provider is enabled"), e.getMessage());
		assertTrue(e.getMessage().contains("+4712345678"), e.getMessage());
	}

	@Test
	void theFirstEnabledProviderSendsAndNoOther() {
		var sent = new ArrayList<String>();
		// Insertion order is the order in which the static bean factory's lookup streams the
		// providers, so off comes before first and first before second.
		var providers = new LinkedHashMap<String, Object>();
		providers.put("off", provider("off", false, sent));
		providers.put("first", provider("first", true, sent));
		providers.put("second", provider("second", true, sent));
		var service = App.wire(new SMSService());
		// Set after wiring, so these three providers replace whatever the context injected.
		ReflectionTestUtils.setField(service, "providers",
				new StaticListableBeanFactory(providers).getBeanProvider(SMSMessagingProvider.class));

		service.sendMessage("+4712345678", "Hello");

		assertEquals(List.of("first:+4712345678:Hello"), sent);
	}

	static SMSMessagingProvider provider(String name, boolean enabled, List<String> sent) {
		return new SMSMessagingProvider() {
			public boolean isEnabled() {
				return enabled;
			}

			public void sendSMS(String number, String message) {
				sent.add(name + ":" + number + ":" + message);
			}
		};
	}
}
