/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.ssh): the connections made with the
 * contexts it is given to.
 */
package com.sshtools.synergy.ssh;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.nio.ProtocolContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManager<T extends ProtocolContext> {

	private final String name;
	private final Map<String, SshConnection> connections = new ConcurrentHashMap<>();

	public ConnectionManager(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void registerConnection(SshConnection con) {
		connections.put(con.getUUID(), con);
	}

	public void unregisterConnection(SshConnection con) {
		connections.remove(con.getUUID());
	}

	public Collection<SshConnection> getAllConnections() {
		return Collections.unmodifiableCollection(connections.values());
	}
}
