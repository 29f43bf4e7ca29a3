/*
 * Deny body: the request id to cancel and the hex public key.
 */
package com.elvevik.plugins.sshteam.apps;

public record MobileDenyRequest(String requestId, String publicKey) {

}
