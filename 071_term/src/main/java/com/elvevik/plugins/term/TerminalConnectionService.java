package com.elvevik.plugins.term;

/**
 * Browser terminals: a connection is registered under a new id, and the terminal page of that id
 * (/app/ui/term/{id}) carries a shell session on it.
 */
public interface TerminalConnectionService {

	String registerConnection(SshSessionFactory factory);

	/**
	 * Registers a connector: the terminal connects with the terminal's id.
	 */
	String registerConnection(SshClientConnector connector);

	/**
	 * The connection of the id, or null.
	 */
	SshSessionFactory getConnection(String id);
}
