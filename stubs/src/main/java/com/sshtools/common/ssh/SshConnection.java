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

	/**
	 * The identification line the peer sent (e.g. SSH-2.0-...).
	 */
	default String getRemoteIdentification() {
		return "";
	}

	/**
	 * Runs the task for the connection, apart from the thread asking.
	 */
	default void addTask(Runnable task) {
		ConnectionTasks.run(this, 0, task);
	}

	/**
	 * Runs the task after the earlier tasks of the same queue on this connection.
	 */
	default void addTask(Integer queue, Runnable task) {
		ConnectionTasks.run(this, queue, task);
	}

	/**
	 * Tells the listener of the connection's events (its close: Event.CONNECTION_CLOSED).
	 */
	default void addEventListener(com.sshtools.common.events.EventListener listener) {
		ConnectionTasks.listeners(this).add(listener);
	}

	default void removeEventListener(com.sshtools.common.events.EventListener listener) {
		ConnectionTasks.listeners(this).remove(listener);
	}

	/**
	 * Opens the session channel on the connection (its shell, command or subsystem starts later).
	 */
	default void openChannel(com.sshtools.client.SessionChannelNG channel) {
		channel.opened();
	}

	default void disconnect(String reason) {
		disconnect();
	}
}
