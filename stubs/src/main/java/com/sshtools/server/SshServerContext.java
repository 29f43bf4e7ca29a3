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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshServerContext extends ProtocolContext {

	private final List<SshKeyPair> hostKeys = new CopyOnWriteArrayList<>();
	private DefaultAuthenticationMechanismFactory authenticationMechanismFactory = new DefaultAuthenticationMechanismFactory();
	private ChannelFactory<SshServerContext> channelFactory;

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
}
