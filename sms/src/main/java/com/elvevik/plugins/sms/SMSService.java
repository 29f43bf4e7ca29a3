package com.elvevik.plugins.sms;

import org.springframework.stereotype.Service;

/**
 * Sends SMS through the first enabled SMSMessagingProvider.
 */
@Service
public class SMSService {

	public void sendMessage(String number, String message) {
		throw new UnsupportedOperationException("Not yet written");
	}
}
