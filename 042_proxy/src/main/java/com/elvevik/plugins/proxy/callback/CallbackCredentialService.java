/*
 * Adds to callback credential storage the mutual key authentication store, plus registering an
 * agent's key by name and access code.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.repository.UUIDObjectService;
import com.sshtools.common.auth.MutualKeyAuthenticatonStore;

import java.io.IOException;

public interface CallbackCredentialService extends UUIDObjectService<CallbackCredential>, MutualKeyAuthenticatonStore {

	void registerCredentials(String agentName, String accessCode, String b64PublicKey) throws IOException;

}
