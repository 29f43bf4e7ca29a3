package com.elvevik.plugins.twilio;

import java.io.IOException;
import java.util.regex.Pattern;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import stubs.twilio.TwilioStandIn;

/**
 * For a test class: the Twilio stand-in on a free port, with the program's Twilio setting pointed
 * at it, and the messages and calls it has received.
 */
public class TwilioCatcher implements BeforeAllCallback, AfterAllCallback {

	public static final String URL = "elvevik.twilio.url";

	private TwilioStandIn twilio;

	@Override
	public void beforeAll(ExtensionContext context) throws IOException {
		twilio = TwilioStandIn.start(0);
		System.setProperty(URL, twilio.getUrl());
	}

	@Override
	public void afterAll(ExtensionContext context) {
		System.clearProperty(URL);
		twilio.stop();
	}

	public TwilioStandIn standIn() {
		return twilio;
	}

	/**
	 * The code spoken in the last call to the number ("1. 2. 3." in the TwiML).
	 */
	public String spokenCode(String number) {
		var call = twilio.getCalls().stream().filter(c -> c.to().equals(number)).reduce((a, b) -> b)
				.orElseThrow(() -> new AssertionError("No call to " + number));
		var m = Pattern.compile("code is ((\\d\\. )*\\d\\.)").matcher(call.twiml());
		if (!m.find()) {
			throw new AssertionError("No code in " + call.twiml());
		}
		return m.group(1).replaceAll("\\D", "");
	}
}
