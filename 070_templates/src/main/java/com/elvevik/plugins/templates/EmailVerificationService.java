package com.elvevik.plugins.templates;

import org.springframework.stereotype.Service;

/**
 * Checks that a person owns an e-mail address by mailing a code to it, and judges addresses.
 */
@Service
public class EmailVerificationService {

	/**
	 * Mails a new code to the address.
	 */
	public void verifyEmail(String email) {
		throw new UnsupportedOperationException("Not yet written");
	}

	/**
	 * Whether the code is the last one mailed to the address.
	 */
	public boolean assertCode(String email, String code) {
		throw new UnsupportedOperationException("Not yet written");
	}

	public EmailValidation validateEmail(String email) {
		throw new UnsupportedOperationException("Not yet written");
	}

	/**
	 * Whether the address is at a free mail provider.
	 */
	public boolean isFreeDomain(String email) {
		throw new UnsupportedOperationException("Not yet written");
	}
}
