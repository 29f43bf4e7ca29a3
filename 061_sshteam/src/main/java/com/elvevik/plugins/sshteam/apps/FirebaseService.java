/*
 * Contract for pushing an authorization request to a mobile app and tracking its outcome by
 * request id, with waiting, nonce lookup, approval and denial.
 */
package com.elvevik.plugins.sshteam.apps;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

public interface FirebaseService {

	String startAuthorization(MobileApp app, BiometricPolicy biometric);

	boolean waitForAuthorization(MobileApp app, BiometricPolicy biometric, Duration timeout) throws TimeoutException;

	String getRequestNonce(String requestId);

	void notifyAuthorized(String requestId);

	void cancelAuthorization(String requestId);

}
