/*
 * Contract for a call backend: an enabled check and a call method that may throw IOException.
 */
package com.elvevik.plugins.verification.phone;

import java.io.IOException;

public interface PhoneCallProvider {

	boolean isEnabled();
	
	void callPhone(String phoneNumber, String hello, String repeatableMessage, String code, String hangup) throws IOException;

}
