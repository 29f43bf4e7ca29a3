/*
 * Stand-in for the VPN library's address helpers: a range written as IPv4 or, failing that, IPv6.
 */
package com.elvevik.nodal.core.lib.util;

import com.elvevik.nodal.core.lib.ipmath.AbstractIpRange;
import com.elvevik.nodal.core.lib.ipmath.Ipv4Range;
import com.elvevik.nodal.core.lib.ipmath.Ipv6Range;

public final class IpUtil {

	private IpUtil() {
	}

	@SuppressWarnings("rawtypes")
	public static AbstractIpRange rangeFrom(String spec) {
		try {
			return Ipv4Range.parse(spec);
		} catch (IllegalArgumentException iae) {
			return Ipv6Range.parse(spec);
		}
	}
}
