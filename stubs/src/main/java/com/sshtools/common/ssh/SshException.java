/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): an SSH operation failed.
 */
package com.sshtools.common.ssh;

public class SshException extends Exception {

	private static final long serialVersionUID = 1L;

	public SshException(String message) {
		super(message);
	}

	public SshException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public SshException(String message, Throwable cause) {
		super(message, cause);
	}
}
