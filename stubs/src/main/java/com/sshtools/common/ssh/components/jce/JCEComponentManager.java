/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components.jce): the source of
 * secure random numbers.
 */
package com.sshtools.common.ssh.components.jce;

import java.security.SecureRandom;

public final class JCEComponentManager {

	private static final SecureRandom RANDOM = new SecureRandom();

	private JCEComponentManager() {
	}

	public static SecureRandom getSecureRandom() {
		return RANDOM;
	}
}
