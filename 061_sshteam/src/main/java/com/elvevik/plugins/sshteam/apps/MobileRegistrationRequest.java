/*
 * Register body, sent by a device after it scans the enrollment code.
 */
package com.elvevik.plugins.sshteam.apps;

public record MobileRegistrationRequest(String enrollmentToken, String publicKey, String pushToken, String deviceName, String platform) {

}
