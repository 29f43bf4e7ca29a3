/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components.jce): the JCE
 * algorithms; the JDK's providers serve them, so there is nothing to set up.
 */
package com.sshtools.common.ssh.components.jce;

public class JCEComponentManager {

	private static final JCEComponentManager INSTANCE = new JCEComponentManager();

	public static JCEComponentManager getInstance() {
		return INSTANCE;
	}
}
