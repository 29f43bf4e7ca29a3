package com.elvevik.plugins.verification.phone;

import java.io.IOException;

/**
 * Voice call transport. callPhone reports failure by throwing IOException.
 */
public interface PhoneCallProvider {

	boolean isEnabled();
	
	void callPhone(String message, String phoneNumber, String callBackUrl, String language, String voice) throws IOException;

}
