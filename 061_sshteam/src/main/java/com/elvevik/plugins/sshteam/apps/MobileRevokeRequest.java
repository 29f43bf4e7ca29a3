/*
 * Revoke body: a hex signature over "revoke-" plus the public key.
 */
package com.elvevik.plugins.sshteam.apps;

public record MobileRevokeRequest(String signature, String publicKey) {

}
