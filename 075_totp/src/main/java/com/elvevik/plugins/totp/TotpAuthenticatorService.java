/*
 * Creates TOTP secret keys and registration QR images; SKIP_USAGE keys the skipped-registration
 * usage counter.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.user.User;

import java.io.IOException;

public interface TotpAuthenticatorService {

	String SKIP_USAGE = "skipTotpRegistration";

	String generateSecretKey();

	byte[] generateRegistrationQR(String secretKey, User user) throws IOException;

}
