/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): a channel of a connection.
 */
package com.sshtools.common.ssh;

public interface Channel {

	SshConnection getConnection();

	boolean isClosed();

	void close();
}
