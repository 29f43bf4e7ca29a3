/*
 * Stand-in for the maker's SSH library (com.sshtools.common.auth): the keys of a mutual key sign-in
 * on a connection: the key this side signs in with, and the key the peer must prove it holds.
 */
package com.sshtools.common.auth;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;

public interface MutualKeyAuthenticatonStore {

	SshKeyPair getPrivateKey(SshConnection con);

	SshPublicKey getPublicKey(SshConnection con);
}
