/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.ssh): an SSH connection with its
 * context, user and properties.
 */
package com.sshtools.synergy.ssh;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.nio.ProtocolContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Connection<T extends ProtocolContext> implements SshConnection {

	private final String uuid = UUID.randomUUID().toString();
	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private final T context;
	private String username;

	protected Connection(T context) {
		this.context = context;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public T getContext() {
		return context;
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}
}
