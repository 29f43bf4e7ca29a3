/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.nio): makes the context of each
 * connection a listener accepts.
 */
package com.sshtools.synergy.nio;

import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public interface ProtocolContextFactory<T extends ProtocolContext> {

	/**
	 * @param sc the accepted socket, where the listener has one to give (null under MINA)
	 */
	T createContext(SshEngineContext daemonContext, SocketChannel sc) throws IOException, SshException;
}
