/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): a channel could not be opened.
 */
package com.sshtools.common.ssh;

public class ChannelOpenException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int CONNECT_FAILED = 2;

	private final int reason;

	public ChannelOpenException(String message, int reason) {
		super(message);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
