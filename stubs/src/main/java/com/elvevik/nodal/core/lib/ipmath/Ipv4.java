/*
 * Stand-in for the VPN library's IPv4 address (see AbstractIp).
 */
package com.elvevik.nodal.core.lib.ipmath;

import java.math.BigInteger;
import java.net.InetAddress;

public final class Ipv4 extends AbstractIp<Ipv4> {

	private static final long serialVersionUID = 1L;

	private Ipv4(BigInteger value) {
		super(value);
	}

	public static Ipv4 of(InetAddress addr) {
		return new Ipv4(toValue(addr, 4));
	}

	public static Ipv4 parse(String text) {
		var parts = text.trim().split("\\.");
		if (parts.length != 4)
			throw new IllegalArgumentException("Not an IPv4 address: " + text);
		long v = 0;
		for (var p : parts) {
			int o;
			try {
				o = Integer.parseInt(p);
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Not an IPv4 address: " + text);
			}
			if (o < 0 || o > 255)
				throw new IllegalArgumentException("Not an IPv4 address: " + text);
			v = (v << 8) | o;
		}
		return new Ipv4(BigInteger.valueOf(v));
	}

	@Override
	protected int bits() {
		return 32;
	}

	@Override
	protected Ipv4 create(BigInteger value) {
		return new Ipv4(value);
	}
}
