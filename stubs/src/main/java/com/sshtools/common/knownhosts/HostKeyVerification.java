/*
 * Stand-in for the maker's SSH library (com.sshtools.common.knownhosts): decides whether a
 * server's host key is accepted.
 */
package com.sshtools.common.knownhosts;

import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;

public interface HostKeyVerification {

	boolean verifyHost(String host, SshPublicKey pk) throws SshException;
}
