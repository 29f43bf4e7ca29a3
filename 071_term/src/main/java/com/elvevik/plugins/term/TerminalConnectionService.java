package com.elvevik.plugins.term;

/**
 * Browser terminals: a session factory is registered under an id, and the terminal page of that
 * id (/app/ui/term/{id}) opens a session from it.
 */
public interface TerminalConnectionService {

	String registerConnection(SshSessionFactory factory);

	SshSessionFactory getConnection(String id);
}
