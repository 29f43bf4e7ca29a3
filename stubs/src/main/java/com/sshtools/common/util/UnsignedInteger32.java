/*
 * Stand-in for the maker's SSH library (com.sshtools.common.util): an unsigned 32 bit number.
 */
package com.sshtools.common.util;

public class UnsignedInteger32 {

	private final long value;

	public UnsignedInteger32(long value) {
		this.value = value & 0xFFFFFFFFL;
	}

	public long longValue() {
		return value;
	}
}
