/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components.jce): the JCE
 * algorithms, which the JDK's providers serve, so there is nothing to set up; and the source of
 * secure random numbers.
 */
package com.sshtools.common.ssh.components.jce;

import java.security.SecureRandom;

public class JCEComponentManager {

	private static final JCEComponentManager INSTANCE = new JCEComponentManager();

	private static final SecureRandom RANDOM = new SecureRandom();

	public static JCEComponentManager getInstance() {
		return INSTANCE;
	}

	public static SecureRandom getSecureRandom() {
		return RANDOM;
	}
}
