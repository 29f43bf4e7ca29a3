/*
 * Stand-in for the maker's SSH library (com.sshtools.common.auth): the authenticators a server
 * context offers.
 */
package com.sshtools.common.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultAuthenticationMechanismFactory {

	private final List<Authenticator> providers = new CopyOnWriteArrayList<>();

	public void addProvider(Authenticator provider) {
		providers.add(provider);
	}

	public <T extends Authenticator> List<T> getProviders(Class<T> type) {
		return providers.stream().filter(type::isInstance).map(type::cast).toList();
	}
}
