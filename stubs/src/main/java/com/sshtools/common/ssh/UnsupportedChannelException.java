/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): a channel type the server does
 * not offer.
 */
package com.sshtools.common.ssh;

public class UnsupportedChannelException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedChannelException(String message) {
		super(message);
	}
}
