/*
 * Stand-in for the VPN library's IPv6 address (see AbstractIp).
 */
package com.elvevik.nodal.core.lib.ipmath;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Ipv6 extends AbstractIp<Ipv6> {

	private static final long serialVersionUID = 1L;

	private Ipv6(BigInteger value) {
		super(value);
	}

	public static Ipv6 of(InetAddress addr) {
		return new Ipv6(toValue(addr, 16));
	}

	public static Ipv6 parse(String text) {
		var t = text.trim();
		if (!t.contains(":") || !t.matches("[0-9a-fA-F:.]+"))
			throw new IllegalArgumentException("Not an IPv6 address: " + text);
		try {
			return of(InetAddress.getByName(t));
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Not an IPv6 address: " + text);
		}
	}

	@Override
	protected int bits() {
		return 128;
	}

	@Override
	protected Ipv6 create(BigInteger value) {
		return new Ipv6(value);
	}
}
