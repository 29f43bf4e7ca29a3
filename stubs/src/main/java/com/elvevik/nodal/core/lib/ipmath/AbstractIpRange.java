/*
 * Stand-in for the VPN library's address range maths: a first and a last address (inclusive),
 * written either as "address/prefix" (a subnet) or as "first-last".
 */
package com.elvevik.nodal.core.lib.ipmath;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

public abstract class AbstractIpRange<I extends AbstractIp<I>, R extends AbstractIpRange<I, R>> implements Iterable<I>, Serializable {

	private static final long serialVersionUID = 1L;

	private final I start;
	private final I end;
	private boolean subnet;

	protected AbstractIpRange(I start, I end) {
		if (start.compareTo(end) > 0)
			throw new IllegalArgumentException("Range start " + start + " is after its end " + end);
		this.start = start;
		this.end = end;
	}

	protected static <I extends AbstractIp<I>> I[] bounds(String spec, Function<String, I> parser, I[] out) {
		var s = spec.trim();
		int idx;
		if ((idx = s.indexOf('/')) != -1) {
			var addr = parser.apply(s.substring(0, idx));
			int prefix;
			try {
				prefix = Integer.parseInt(s.substring(idx + 1).trim());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Bad prefix in " + spec);
			}
			out[0] = addr.lowerBoundForPrefix(prefix);
			out[1] = addr.upperBoundForPrefix(prefix);
		} else if ((idx = s.indexOf('-')) != -1) {
			out[0] = parser.apply(s.substring(0, idx));
			out[1] = parser.apply(s.substring(idx + 1));
		} else {
			out[0] = out[1] = parser.apply(s);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	protected R subnet(String spec) {
		subnet = spec.contains("/");
		return (R) this;
	}

	/**
	 * Whether the range was written as address/prefix: a subnet, whose first address names the
	 * network and whose last is its broadcast.
	 */
	public boolean isSubnet() {
		return subnet;
	}

	public I start() {
		return start;
	}

	public I end() {
		return end;
	}

	public boolean contains(I ip) {
		return start.compareTo(ip) <= 0 && end.compareTo(ip) >= 0;
	}

	public boolean overlaps(R other) {
		return start.compareTo(other.end()) <= 0 && other.start().compareTo(end) <= 0;
	}

	public BigInteger size() {
		return end.asBigInteger().subtract(start.asBigInteger()).add(BigInteger.ONE);
	}

	@Override
	public Iterator<I> iterator() {
		return new Iterator<>() {
			private I next = start;

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public I next() {
				if (next == null)
					throw new NoSuchElementException();
				var n = next;
				next = n.equals(end) ? null : n.next();
				return n;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass().equals(getClass()) && ((AbstractIpRange<?, ?>) obj).start.equals(start)
				&& ((AbstractIpRange<?, ?>) obj).end.equals(end);
	}

	@Override
	public int hashCode() {
		return start.hashCode() * 31 + end.hashCode();
	}

	@Override
	public String toString() {
		return start + "-" + end;
	}
}
