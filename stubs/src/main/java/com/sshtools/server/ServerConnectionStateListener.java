/*
 * Stand-in for the maker's SSH library (com.sshtools.server): told what happens to a server
 * connection.
 */
package com.sshtools.server;

import com.sshtools.common.ssh.SshConnection;

public interface ServerConnectionStateListener {

	/**
	 * The peer signed in; its channels are opened after this.
	 */
	default void authenticationComplete(SshConnection con) {
	}
}
