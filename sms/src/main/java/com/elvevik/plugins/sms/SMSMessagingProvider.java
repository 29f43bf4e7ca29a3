package com.elvevik.plugins.sms;

import com.elvevik.plugins.sms.hosted.SMSCredits;

import java.util.Optional;

/**
 * A way of sending SMS. SMSService uses the first one that is enabled.
 */
public interface SMSMessagingProvider {

	boolean isEnabled();

	void sendSMS(String number, String message);

	/**
	 * The credits of a provider that sells them (empty for one that does not).
	 */
	default Optional<SMSCredits> getSMSAccount() {
		return Optional.empty();
	}
}
