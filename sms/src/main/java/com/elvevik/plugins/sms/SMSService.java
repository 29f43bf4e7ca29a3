package com.elvevik.plugins.sms;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends SMS through the first enabled SMSMessagingProvider.
 */
@Service
public class SMSService {

	@Autowired
	private ObjectProvider<SMSMessagingProvider> providers;

	/**
	 * @throws IllegalStateException where no provider is enabled
	 */
	public void sendMessage(String number, String message) {
		var provider = providers.orderedStream().filter(SMSMessagingProvider::isEnabled).findFirst()
				.orElseThrow(() -> new IllegalStateException("No SMS provider is enabled, so no SMS can be sent to " + number));
		provider.sendSMS(number, message);
	}
}
