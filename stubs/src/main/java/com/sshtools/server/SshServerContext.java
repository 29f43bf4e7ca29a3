/*
 * Stand-in for the maker's SSH library (com.sshtools.server): the settings one accepted connection
 * is served with: host keys, authenticators and the factory of its channels.
 */
package com.sshtools.server;

import com.sshtools.common.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.synergy.nio.ProtocolContext;
import com.sshtools.synergy.nio.SshEngine;
import com.sshtools.synergy.ssh.ChannelFactory;
import com.sshtools.synergy.ssh.ConnectionManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshServerContext extends ProtocolContext {

	private final List<SshKeyPair> hostKeys = new CopyOnWriteArrayList<>();
	private DefaultAuthenticationMechanismFactory authenticationMechanismFactory = new DefaultAuthenticationMechanismFactory();
	private ChannelFactory<SshServerContext> channelFactory;
	private final List<ServerConnectionStateListener> stateListeners = new CopyOnWriteArrayList<>();
	private final java.util.Map<Class<?>, Object> policies = new java.util.concurrent.ConcurrentHashMap<>();
	private ConnectionManager<SshServerContext> connectionManager;

	public SshServerContext(SshEngine engine) {
		this(engine, SecurityLevel.STRONG);
	}

	public SshServerContext(SshEngine engine, SecurityLevel securityLevel) {
		super(engine, securityLevel);
	}

	public void addHostKey(SshKeyPair key) {
		hostKeys.add(key);
	}

	public List<SshKeyPair> getHostKeys() {
		return hostKeys;
	}

	public void setAuthenicationMechanismFactory(DefaultAuthenticationMechanismFactory authenticationMechanismFactory) {
		this.authenticationMechanismFactory = authenticationMechanismFactory;
	}

	public DefaultAuthenticationMechanismFactory getAuthenticationMechanismFactory() {
		return authenticationMechanismFactory;
	}

	public void setChannelFactory(ChannelFactory<SshServerContext> channelFactory) {
		this.channelFactory = channelFactory;
	}

	public ChannelFactory<SshServerContext> getChannelFactory() {
		return channelFactory;
	}

	public void addStateListener(ServerConnectionStateListener listener) {
		stateListeners.add(listener);
	}

	public List<ServerConnectionStateListener> getStateListeners() {
		return stateListeners;
	}

	public void setConnectionManager(ConnectionManager<SshServerContext> connectionManager) {
		this.connectionManager = connectionManager;
	}

	public ConnectionManager<SshServerContext> getConnectionManager() {
		return connectionManager;
	}

	/**
	 * Keeps a policy of the connection, found again by its class (or a superclass).
	 */
	public void setPolicy(Object policy) {
		for (Class<?> c = policy.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			policies.put(c, policy);
		}
	}

	/**
	 * The policy of that class, made with its no-argument constructor where none was set.
	 */
	@SuppressWarnings("unchecked")
	public <P> P getPolicy(Class<P> type) {
		return (P) policies.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No policy " + t.getName(), e);
			}
		});
	}

	/**
	 * Reads the host key from the file, or makes one of the type and writes it there.
	 */
	public SshKeyPair loadOrGenerateHostKey(java.io.File file, String type, int bits) throws java.io.IOException,
			com.sshtools.common.publickey.InvalidPassphraseException, com.sshtools.common.ssh.SshException {
		SshKeyPair pair;
		if (file.exists()) {
			pair = com.sshtools.common.publickey.SshKeyUtils.getPrivateKey(java.nio.file.Files.readString(file.toPath()), "");
		} else {
			// This stub ignores the bits argument and generates the key from its type alone,
			// whereas the library's method generates the key with the requested bit length.
			pair = com.sshtools.common.publickey.SshKeyPairGenerator.generateKeyPair(type);
			file.getAbsoluteFile().getParentFile().mkdirs();
			java.nio.file.Files.writeString(file.toPath(), com.sshtools.common.publickey.SshKeyUtils.getFormattedKey(pair, ""));
		}
		addHostKey(pair);
		return pair;
	}
}
