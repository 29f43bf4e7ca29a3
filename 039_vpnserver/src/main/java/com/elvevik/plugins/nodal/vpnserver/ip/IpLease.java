package com.elvevik.plugins.nodal.vpnserver.ip;

import java.io.Serializable;
import java.time.Instant;

import com.elvevik.nodal.core.lib.ipmath.AbstractIp;

/**
 * An address of a pool held by an identifier (a device, or a site for a reservation) until its
 * expiry; a reservation never expires (expiry null).
 */
public record IpLease(AbstractIp<?> ipAddress, String identifier, String type, Instant expiry) implements Serializable {

	public boolean expired(Instant now) {
		return expiry != null && expiry.isBefore(now);
	}
}
