/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): one SSH connection, its user,
 * its context and the properties jobs keep on it.
 */
package com.sshtools.common.ssh;

import com.sshtools.synergy.nio.ProtocolContext;

public interface SshConnection {

	String getUUID();

	String getUsername();

	void setUsername(String username);

	ProtocolContext getContext();

	Object getProperty(String name);

	void setProperty(String name, Object value);

	String getRemoteIPAddress();

	boolean isConnected();

	void disconnect();
}
