/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): a command was given the
 * wrong arguments; the shell prints the command's usage.
 */
package com.sshtools.server.vsession;

public class UsageException extends Exception {

	private static final long serialVersionUID = 1L;

	public UsageException(String message) {
		super(message);
	}
}
