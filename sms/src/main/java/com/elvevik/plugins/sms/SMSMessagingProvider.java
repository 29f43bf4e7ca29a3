package com.elvevik.plugins.sms;

/**
 * A way of sending SMS. SMSService uses the first one that is enabled.
 */
public interface SMSMessagingProvider {

	boolean isEnabled();

	void sendSMS(String number, String message);
}
