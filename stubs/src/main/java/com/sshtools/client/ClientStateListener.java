/*
 * Stand-in for the maker's SSH library (com.sshtools.client): told when a client connection is
 * signed in and when it ends.
 */
package com.sshtools.client;

import com.sshtools.common.ssh.SshConnection;

public interface ClientStateListener {

	default void connected(SshConnection con) {
	}

	default void disconnected(SshConnection con) {
	}
}
