/*
 * Stand-in for the maker's SSH library (com.sshtools.common.auth): the keys of a mutual key sign-in:
 * the private key this side signs with and the public key the other side must show.
 */
package com.sshtools.common.auth;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;

public interface MutualKeyAuthenticatonStore {

	/**
	 * The key this side signs in with, or null where the connection's user is unknown.
	 */
	SshKeyPair getPrivateKey(SshConnection con);

	/**
	 * The key the other side must show, or null where the connection's user is unknown.
	 */
	SshPublicKey getPublicKey(SshConnection con);
}
