/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components): an SSH private key.
 */
package com.sshtools.common.ssh.components;

import java.security.PrivateKey;

public interface SshPrivateKey {

	String getAlgorithm();

	PrivateKey getJCEPrivateKey();
}
