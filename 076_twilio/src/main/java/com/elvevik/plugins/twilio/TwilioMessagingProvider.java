/*
 * Sends SMS through Twilio using the stored SMSProvider settings. Each send reads the settings
 * afresh, sets up the global Twilio client with their credentials, and creates a message to the
 * given number through the messaging service SID, naming an explicit sender only when one is set.
 * The static init is shared with TwilioPhoneProvider for voice calls.
 */
package com.elvevik.plugins.twilio;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.plugins.sms.SMSMessagingProvider;
import com.twilio.Twilio;
import com.twilio.http.NetworkHttpClient;
import com.twilio.http.TwilioRestClient;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.HttpClientBuilder;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class TwilioMessagingProvider implements SMSMessagingProvider {

	@Autowired
	private SingletonObjectDatabase<SMSProvider> providerConfig;

	@Override
	public boolean isEnabled() {
		// Reads the stored record on each call, so a change to the flag applies to the next check.
		return providerConfig.getObject(SMSProvider.class).getEnabled();
	}

	@Override
	public void sendSMS(String phoneNumber, String message) {

		SMSProvider config = providerConfig.getObject(SMSProvider.class);

		String ACCOUNT_SID = config.getAccountSid();
		String AUTH_TOKEN = config.getAuthToken();
		
		// A null or blank sender ID leaves the choice of sender to the messaging service.
		var from = StringUtils.defaultIfBlank(config.getSenderId(), "");

		// Must run before create(), which sends through the global client that Twilio.init sets.
		init(ACCOUNT_SID, AUTH_TOKEN);

		var creator = Message.creator(
				new PhoneNumber(phoneNumber),
				config.getMessageServiceSid(),
				message);
		// Only a non-blank sender ID is set as the From number.
		if (!from.isEmpty())
			creator.setFrom(new PhoneNumber(from));
		Message sms = creator.create();
	}

	/**
	 * Twilio.init, with the client sent to the host of setting (system property) elvevik.twilio.url
	 * where that is set, in place of Twilio's own.
	 */
	static void init(String accountSid, String authToken) {
		// With the property unset, the client from Twilio.init stays in use.
		Twilio.init(accountSid, authToken);
		var url = System.getProperty("elvevik.twilio.url");
		if (url != null) {
			// The route planner ignores each request's own target and routes every request through
			// this host.
			var host = HttpHost.create(url);
			Twilio.setRestClient(new TwilioRestClient.Builder(accountSid, authToken).httpClient(new NetworkHttpClient(
					HttpClientBuilder.create().setRoutePlanner((target, request, context) -> new HttpRoute(host)))).build());
		}
	}
}
