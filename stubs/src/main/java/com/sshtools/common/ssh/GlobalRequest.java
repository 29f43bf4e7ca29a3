/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): a global request a peer sent.
 */
package com.sshtools.common.ssh;

public class GlobalRequest {

	private final String name;
	private final byte[] data;

	public GlobalRequest(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public byte[] getData() {
		return data;
	}
}
