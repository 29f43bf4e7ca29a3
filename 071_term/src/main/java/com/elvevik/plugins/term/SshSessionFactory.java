package com.elvevik.plugins.term;

import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;

/**
 * Where a browser terminal connects to: a description, and a signed-in connection.
 */
public interface SshSessionFactory {

	String getConnectionInfo();

	SshClient connect() throws IOException, SshException;

	/**
	 * Whether the connection is closed when the terminal closes.
	 */
	default boolean isDisconnectOnClose() {
		return true;
	}
}
