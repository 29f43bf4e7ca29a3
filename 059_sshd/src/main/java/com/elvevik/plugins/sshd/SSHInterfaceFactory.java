package com.elvevik.plugins.sshd;

import com.sshtools.common.ssh.SshException;
import com.sshtools.synergy.nio.ProtocolContext;
import com.sshtools.synergy.nio.SshEngineContext;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.pf4j.ExtensionPoint;

/**
 * Makes the context of each connection accepted on an interface of type I.
 */
public interface SSHInterfaceFactory<C extends ProtocolContext, I extends SSHInterface> extends ExtensionPoint {

	C createContext(SshEngineContext daemonContext, SocketChannel sc, I iface) throws IOException, SshException;

	/**
	 * What a username given on this interface names.
	 */
	default UserSpec userSpec(String username) {
		return new UserSpec.Builder().withSpec(username).build();
	}
}
