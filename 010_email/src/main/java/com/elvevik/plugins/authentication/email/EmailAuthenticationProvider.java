/*
 * Contract for the email code provider: it adds a setup flag and a minimum address count to the
 * code provider, plus keys shared by the pages and steps.
 */
package com.elvevik.plugins.authentication.email;

import com.elvevik.api.user.User;
import com.elvevik.plugins.authentication.code.CodeAuthenticationProvider;

import org.apache.commons.lang3.StringUtils;

public interface EmailAuthenticationProvider extends CodeAuthenticationProvider {
	
	public static final String AUTHENTICATION_CODE_EMAIL = "2c0ddaba-110a-4705-8174-32e4b4fe141d";

	public static final String EMAIL_AUTHENTICATION = "emailAuthentication";
	
	public static final String AUTHENTICATOR_UUID = "51358173-d5cb-4d34-9f7d-2bb1d38160ae";

	boolean isUserSetupRequired();
	
	int getMinimumEmailAddressesRequired();
	
	/**
	 * Secondary addresses plus the primary one when it isn't blank; two secondaries and a blank
	 * primary give 2.
	 */
	default int countEmails(User user) {
		return user.getOtherEmail().size() +
					(StringUtils.isBlank(user.getEmail()) ? 0 : 1);
	}
}
