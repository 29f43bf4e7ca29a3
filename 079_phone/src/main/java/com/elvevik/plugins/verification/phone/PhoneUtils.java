/*
 * Static helpers for phone numbers, mainly masking a number for display.
 */
package com.elvevik.plugins.verification.phone;

import com.elvevik.api.auth.AuthenticationState;

import org.apache.commons.lang3.StringUtils;

public class PhoneUtils {

	/**
	 * A leading plus is dropped first. Example: +123456789012 becomes 123456789012, length 12, so
	 * the first 2 and last 3 digits are kept: 12*******012. Lengths 3 to 6 keep only the last 2
	 * digits, so 12345 gives ***45; a length of 2 or less throws, and null throws on startsWith.
	 */
	public static String maskTelephoneNumber(String phone) {

		if(phone.startsWith("+")) {
			phone = phone.substring(1);
		}

		String masked = null;

		if(phone.length() <= 2) {
			throw new IllegalStateException("Unexpected phone number value!");
		} else if(phone.length() <= 6) {
			masked = StringUtils.repeat('*', phone.length() - 2);
			masked += phone.substring(phone.length() - 2);
		} else {
			int start = 2;
			int end = 3;
			masked = phone.substring(0, start);
			masked += StringUtils.repeat('*', phone.length() - (start + end));
			masked += phone.substring(phone.length() - end);
		}
		return masked;
	}

	public static String generateFakeTelephone(AuthenticationState state) {
		return "+1555423543";
	}
}
