package com.elvevik.plugins.sshd;

import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.synergy.nio.SshEngine;

import java.io.IOException;

/**
 * The program's SSH server: the engine its connections run on, and a listener for each stored
 * interface.
 */
public interface SSHDService {

	SshEngine getEngine();

	/**
	 * Comments added to the version string the server sends (e.g. a product tag).
	 */
	void setSoftwareVersionComments(String comments);

	/**
	 * The server's host key, read from the host key file (setting elvevik.sshd.hostKey), made there
	 * at first use.
	 */
	SshKeyPair getHostKey() throws IOException;

	/**
	 * Listens on the interface (again, where it listened before).
	 */
	void startInterface(SSHInterface iface) throws IOException;

	void stopInterface(SSHInterface iface);

	boolean isListening(SSHInterface iface);
}
