/*
 * Authorize body: request id, nonce, hex signature and hex public key.
 */
package com.elvevik.plugins.sshteam.apps;

public record MobileAuthorizeRequest(String requestId, String nonce, String signature, String publicKey) {

}
