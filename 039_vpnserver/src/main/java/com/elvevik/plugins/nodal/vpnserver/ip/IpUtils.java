/*
 * Creates pools whose five maps are new ConcurrentHashMaps in this JVM, and parses an address in
 * the family of a given range.
 */
package com.elvevik.plugins.nodal.vpnserver.ip;

import java.util.concurrent.ConcurrentHashMap;

import com.elvevik.nodal.core.lib.ipmath.AbstractIp;
import com.elvevik.nodal.core.lib.ipmath.AbstractIpRange;
import com.elvevik.nodal.core.lib.ipmath.Ipv4;
import com.elvevik.nodal.core.lib.ipmath.Ipv4Range;
import com.elvevik.nodal.core.lib.ipmath.Ipv6;
import com.elvevik.nodal.core.lib.ipmath.Ipv6Range;

/**
 * Pools kept in this node's memory, for a range written as IPv4 or, failing that, IPv6.
 */
public final class IpUtils {

	private IpUtils() {
	}

	public static IpAddressPool<?, ?> from(String range) {
		// IPv4 is tried first. If Ipv4Range.parse throws IllegalArgumentException, the text is
		// parsed as an IPv6 range, and that parse's own failure reaches the caller.
		try {
			return new IpAddressPool<>(new ConcurrentHashMap<Ipv4, IpLease>(), new ConcurrentHashMap<>(),
					new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), Ipv4Range.parse(range));
		} catch (IllegalArgumentException iae) {
			return new IpAddressPool<>(new ConcurrentHashMap<Ipv6, IpLease>(), new ConcurrentHashMap<>(),
					new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), Ipv6Range.parse(range));
		}
	}

	static AbstractIp<?> parse(String ip, AbstractIpRange<?, ?> range) {
		// The family follows the range type, not the text, so an IPv6 literal against an IPv4
		// range goes to Ipv4.parse.
		return range instanceof Ipv4Range ? Ipv4.parse(ip) : Ipv6.parse(ip);
	}
}
