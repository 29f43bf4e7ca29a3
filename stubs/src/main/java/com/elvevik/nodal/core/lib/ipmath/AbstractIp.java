/*
 * Stand-in for the VPN library's address maths: an IP address held as a number, so that addresses
 * can be compared, stepped through and masked to a prefix.
 */
package com.elvevik.nodal.core.lib.ipmath;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class AbstractIp<I extends AbstractIp<I>> implements Comparable<I>, Serializable {

	private static final long serialVersionUID = 1L;

	private final BigInteger value;

	protected AbstractIp(BigInteger value) {
		if (value.signum() < 0 || value.bitLength() > bits())
			throw new IllegalArgumentException("Address out of range " + value);
		this.value = value;
	}

	protected abstract int bits();

	protected abstract I create(BigInteger value);

	public BigInteger asBigInteger() {
		return value;
	}

	public I next() {
		return create(value.add(BigInteger.ONE));
	}

	public I previous() {
		return create(value.subtract(BigInteger.ONE));
	}

	public I lowerBoundForPrefix(int prefix) {
		return create(value.andNot(hostMask(prefix)));
	}

	public I upperBoundForPrefix(int prefix) {
		return create(value.or(hostMask(prefix)));
	}

	private BigInteger hostMask(int prefix) {
		if (prefix < 0 || prefix > bits())
			throw new IllegalArgumentException("Bad prefix " + prefix);
		return BigInteger.ONE.shiftLeft(bits() - prefix).subtract(BigInteger.ONE);
	}

	public InetAddress toInetAddress() {
		var bytes = new byte[bits() / 8];
		var raw = value.toByteArray();
		var len = Math.min(raw.length, bytes.length);
		System.arraycopy(raw, raw.length - len, bytes, bytes.length - len, len);
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static BigInteger toValue(InetAddress addr, int bytes) {
		var raw = addr.getAddress();
		if (raw.length != bytes)
			throw new IllegalArgumentException("Not an address of " + (bytes * 8) + " bits: " + addr);
		return new BigInteger(1, raw);
	}

	@Override
	public int compareTo(I o) {
		return value.compareTo(o.asBigInteger());
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass().equals(getClass()) && ((AbstractIp<?>) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return toInetAddress().getHostAddress();
	}
}
