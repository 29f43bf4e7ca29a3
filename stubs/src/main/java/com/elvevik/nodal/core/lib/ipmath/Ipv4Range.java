/*
 * Stand-in for the VPN library's IPv4 range (see AbstractIpRange).
 */
package com.elvevik.nodal.core.lib.ipmath;

public final class Ipv4Range extends AbstractIpRange<Ipv4, Ipv4Range> {

	private static final long serialVersionUID = 1L;

	public Ipv4Range(Ipv4 start, Ipv4 end) {
		super(start, end);
	}

	public static Ipv4Range parse(String spec) {
		var b = bounds(spec, Ipv4::parse, new Ipv4[2]);
		return new Ipv4Range(b[0], b[1]).subnet(spec);
	}
}
