/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.nio): the settings one side of a
 * connection is made with.
 */
package com.sshtools.synergy.nio;

import com.sshtools.common.ssh.SecurityLevel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ProtocolContext {

	private final SshEngine engine;
	private SecurityLevel securityLevel;
	private final Map<Class<?>, Object> policies = new ConcurrentHashMap<>();

	protected ProtocolContext(SshEngine engine, SecurityLevel securityLevel) {
		this.engine = engine;
		this.securityLevel = securityLevel;
	}

	public SshEngine getEngine() {
		return engine;
	}

	public SecurityLevel getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}

	/**
	 * The context's policy of the type, made (by its no-argument constructor) when first asked for.
	 */
	public <P> P getPolicy(Class<P> type) {
		return type.cast(policies.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("No policy " + t.getName(), e);
			}
		}));
	}
}
