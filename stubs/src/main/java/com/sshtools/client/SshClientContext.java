/*
 * Stand-in for the maker's SSH library (com.sshtools.client): the settings an outgoing connection
 * is made with: its engine, security level and host key check (and, for a callback connection,
 * its user, authenticators and state listeners).
 */
package com.sshtools.client;

import com.sshtools.common.knownhosts.HostKeyVerification;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.synergy.nio.ProtocolContext;
import com.sshtools.synergy.nio.SshEngine;
import com.sshtools.synergy.ssh.ConnectionManager;
import com.sshtools.synergy.ssh.GlobalRequestHandler;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshClientContext extends ProtocolContext {

	private HostKeyVerification hostKeyVerification;
	private final List<ClientAuthenticator> authenticators = new CopyOnWriteArrayList<>();
	private final List<ClientStateListener> stateListeners = new CopyOnWriteArrayList<>();
	private String username;
	private final List<GlobalRequestHandler<SshClientContext>> globalRequestHandlers = new CopyOnWriteArrayList<>();
	private ConnectionManager<SshClientContext> connectionManager;
	private String softwareVersionComments;

	public SshClientContext() {
		this(new SshEngine(), SecurityLevel.STRONG);
	}

	public SshClientContext(SshEngine engine, SecurityLevel securityLevel) {
		super(engine, securityLevel);
	}

	public void setHostKeyVerification(HostKeyVerification hostKeyVerification) {
		this.hostKeyVerification = hostKeyVerification;
	}

	/**
	 * The host key check, or null where every host key is accepted.
	 */
	public HostKeyVerification getHostKeyVerification() {
		return hostKeyVerification;
	}

	public void addAuthenticator(ClientAuthenticator authenticator) {
		authenticators.add(authenticator);
	}

	public List<ClientAuthenticator> getAuthenticators() {
		return authenticators;
	}

	public void addStateListener(ClientStateListener listener) {
		stateListeners.add(listener);
	}

	public List<ClientStateListener> getStateListeners() {
		return stateListeners;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void addGlobalRequestHandler(GlobalRequestHandler<SshClientContext> handler) {
		globalRequestHandlers.add(handler);
	}

	public List<GlobalRequestHandler<SshClientContext>> getGlobalRequestHandlers() {
		return globalRequestHandlers;
	}

	public void setConnectionManager(ConnectionManager<SshClientContext> connectionManager) {
		this.connectionManager = connectionManager;
	}

	public ConnectionManager<SshClientContext> getConnectionManager() {
		return connectionManager;
	}

	/**
	 * Comments sent after the software version in this side's identification.
	 */
	public void setSoftwareVersionComments(String softwareVersionComments) {
		this.softwareVersionComments = softwareVersionComments;
	}

	public String getSoftwareVersionComments() {
		return softwareVersionComments;
	}
}
