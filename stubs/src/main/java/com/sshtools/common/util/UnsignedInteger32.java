/*
 * Stand-in for the maker's utility library (com.sshtools.common.util): an unsigned 32-bit value.
 */
package com.sshtools.common.util;

public class UnsignedInteger32 {

	private final long value;

	public UnsignedInteger32(long value) {
		if (value < 0 || value > 0xFFFFFFFFL) {
			throw new NumberFormatException(value + " is not an unsigned 32-bit value");
		}
		this.value = value;
	}

	public long longValue() {
		return value;
	}

	public int intValue() {
		return (int) value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UnsignedInteger32 u && u.value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
