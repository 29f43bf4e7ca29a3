/*
 * Stand-in for the maker's SSH library (com.sshtools.server.callback): an agent that connected in and
 * serves SSH on its connection, which this side uses as a client.
 */
package com.sshtools.server.callback;

import com.sshtools.common.ssh.SshConnection;

public interface Callback {

	String getUuid();

	String getUsername();

	String getMemo();

	String getRemoteAddress();

	SshConnection getConnection();
}
