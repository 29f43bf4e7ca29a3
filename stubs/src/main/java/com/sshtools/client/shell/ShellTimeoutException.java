/*
 * Stand-in for the maker's SSH library (com.sshtools.client.shell): a shell that did not answer in
 * time.
 */
package com.sshtools.client.shell;

public class ShellTimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public ShellTimeoutException(String message) {
		super(message);
	}
}
