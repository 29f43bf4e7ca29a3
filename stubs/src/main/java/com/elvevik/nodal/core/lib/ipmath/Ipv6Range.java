/*
 * Stand-in for the VPN library's IPv6 range (see AbstractIpRange).
 */
package com.elvevik.nodal.core.lib.ipmath;

public final class Ipv6Range extends AbstractIpRange<Ipv6, Ipv6Range> {

	private static final long serialVersionUID = 1L;

	public Ipv6Range(Ipv6 start, Ipv6 end) {
		super(start, end);
	}

	public static Ipv6Range parse(String spec) {
		var b = bounds(spec, Ipv6::parse, new Ipv6[2]);
		return new Ipv6Range(b[0], b[1]).subnet(spec);
	}
}
