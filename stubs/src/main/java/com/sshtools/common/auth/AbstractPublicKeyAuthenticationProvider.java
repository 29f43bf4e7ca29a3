/*
 * Stand-in for the maker's SSH library (com.sshtools.common.auth): signs users in by a public key
 * they hold (the server has checked the signature; the provider says whether the key is the
 * user's).
 */
package com.sshtools.common.auth;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;

public abstract class AbstractPublicKeyAuthenticationProvider implements Authenticator {

	public abstract boolean isAuthorizedKey(SshPublicKey key, SshConnection con) throws IOException;
}
