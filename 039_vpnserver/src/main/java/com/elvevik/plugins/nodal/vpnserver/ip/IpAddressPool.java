/*
 * Leases addresses of one IPv4 or IPv6 range to string identifiers, lowest free address first, and
 * holds reservations that never expire. Five caller-supplied maps hold all state. leases and
 * leasesById index the same IpLease by address and by identifier, and reservations and
 * reservationsByIp do the same for reservations. released marks addresses given back until they
 * are leased or reserved again. Public methods are synchronized on the pool, but the maps belong
 * to whoever built it. Expired leases are dropped lazily, when looked up or passed in a scan.
 */
package com.elvevik.plugins.nodal.vpnserver.ip;

import java.math.BigInteger;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import com.elvevik.nodal.core.lib.ipmath.AbstractIp;
import com.elvevik.nodal.core.lib.ipmath.AbstractIpRange;

/**
 * The addresses of one range, leased to identifiers in order: a lease takes the lowest address
 * neither leased nor reserved (of a subnet, its host addresses only). The state is kept in the
 * given maps, so that a cluster may share it.
 */
public class IpAddressPool<I extends AbstractIp<I>, R extends AbstractIpRange<?, R>> {

	private final Map<I, IpLease> leases;
	private final Map<String, IpLease> leasesById;
	private final Map<String, IpLease> reservations;
	private final Map<I, IpLease> reservationsByIp;
	private final Map<I, Boolean> released;
	private final R range;

	public IpAddressPool(Map<I, IpLease> leases, Map<String, IpLease> leasesById, Map<String, IpLease> reservations,
			Map<I, IpLease> reservationsByIp, Map<I, Boolean> released, R range) {
		this.leases = leases;
		this.leasesById = leasesById;
		this.reservations = reservations;
		this.reservationsByIp = reservationsByIp;
		this.released = released;
		this.range = range;
	}

	public R getRange() {
		return range;
	}

	/** The range, as a range of this pool's addresses. */
	@SuppressWarnings("unchecked")
	private AbstractIpRange<I, ?> addresses() {
		return (AbstractIpRange<I, ?>) (AbstractIpRange<?, ?>) range;
	}

	@SuppressWarnings("unchecked")
	public synchronized IpLease reserveAddress(String ip, String identifier, String type) {
		var addr = (I) IpUtils.parse(ip, range);
		if (!addresses().contains(addr))
			throw new IllegalArgumentException(ip + " is not in " + range);
		var held = leases.get(addr);
		if (held != null && !held.identifier().equals(identifier))
			throw new IllegalArgumentException(ip + " is leased to " + held.identifier());
		var other = reservationsByIp.get(addr);
		if (other != null && !other.identifier().equals(identifier))
			throw new IllegalArgumentException(ip + " is reserved for " + other.identifier());
		// When an identifier's reservation moves, its old address leaves the reverse map, and the
		// put below replaces its entry by identifier. Any lease it holds is left alone, and
		// leaseFor returns the reservation ahead of it.
		var old = reservations.get(identifier);
		if (old != null)
			reservationsByIp.remove(old.ipAddress());
		var lease = new IpLease(addr, identifier, type, null);
		reservations.put(identifier, lease);
		reservationsByIp.put(addr, lease);
		released.remove(addr);
		return lease;
	}

	public synchronized Optional<IpLease> leaseFor(String identifier) {
		// A reservation wins over a lease. An expired lease is released here and reported as
		// absent.
		var res = reservations.get(identifier);
		if (res != null)
			return Optional.of(res);
		var lease = leasesById.get(identifier);
		if (lease != null && lease.expired(Instant.now())) {
			release(identifier);
			return Optional.empty();
		}
		return Optional.ofNullable(lease);
	}

	/**
	 * Every address of a range; of a subnet of more than two, all but the network and broadcast
	 * addresses.
	 */
	private boolean isHost(I addr) {
		// Example: a /24 subnet of 256 addresses skips .0 and .255, while a /31 or /32, of size
		// two or less, keeps every address.
		var r = addresses();
		return !r.isSubnet() || r.size().compareTo(BigInteger.TWO) <= 0 || !(addr.equals(r.start()) || addr.equals(r.end()));
	}

	public synchronized IpLease lease(String identifier, String type, Instant expiry) {
		// An identifier that already holds a reservation or a live lease gets it back unchanged,
		// and the type and expiry passed are ignored.
		var had = leaseFor(identifier);
		if (had.isPresent())
			return had.get();
		var now = Instant.now();
		// Linear scan from the start of the range. The first host address with no live lease and
		// no reservation is taken, and an expired lease met on the way is released and its address
		// reused.
		for (var addr : addresses()) {
			if (!isHost(addr))
				continue;
			var held = leases.get(addr);
			if (held != null && held.expired(now))
				release(held.identifier());
			else if (held != null)
				continue;
			if (reservationsByIp.containsKey(addr))
				continue;
			var lease = new IpLease(addr, identifier, type, expiry);
			leases.put(addr, lease);
			leasesById.put(identifier, lease);
			released.remove(addr);
			return lease;
		}
		// Reached only when every host address is leased or reserved.
		throw new IllegalStateException("No free address in " + range);
	}

	@SuppressWarnings("unchecked")
	public synchronized IpLease lease(String identifier, String ip, String type, Instant expiry) {
		var addr = (I) IpUtils.parse(ip, range);
		var held = leases.get(addr);
		// Rejects an address outside the range, any reserved address (even one reserved for this
		// identifier), or one held by another live lease. An expired holder is evicted below.
		if (!addresses().contains(addr) || reservationsByIp.containsKey(addr)
				|| (held != null && !held.identifier().equals(identifier) && !held.expired(Instant.now())))
			throw new IllegalArgumentException(ip + " cannot be leased to " + identifier);
		if (held != null && !held.identifier().equals(identifier))
			release(held.identifier());
		// Frees this identifier's previous lease and also its reservation, so asking for a
		// specific address drops any reservation the identifier held.
		release(identifier);
		var lease = new IpLease(addr, identifier, type, expiry);
		leases.put(addr, lease);
		leasesById.put(identifier, lease);
		released.remove(addr);
		return lease;
	}

	public synchronized Optional<IpLease> renew(String identifier, Instant expiry) {
		var lease = leasesById.get(identifier);
		if (lease == null)
			return Optional.empty();
		// IpLease is an immutable record, so renewal builds a new one on the same address and
		// writes it to both maps. Expiry is not checked, and an identifier with only a reservation
		// gets empty.
		var renewed = new IpLease(lease.ipAddress(), identifier, lease.type(), expiry);
		leasesById.put(identifier, renewed);
		putLease(renewed);
		return Optional.of(renewed);
	}

	@SuppressWarnings("unchecked")
	private void putLease(IpLease lease) {
		leases.put((I) lease.ipAddress(), lease);
	}

	@SuppressWarnings("unchecked")
	public synchronized void release(String identifier) {
		// Clears both the lease and the reservation of the identifier; an unknown identifier
		// changes nothing. Only a lease marks its address as released.
		var lease = leasesById.remove(identifier);
		if (lease != null) {
			leases.remove(lease.ipAddress());
			released.put((I) lease.ipAddress(), Boolean.TRUE);
		}
		var res = reservations.remove(identifier);
		if (res != null)
			reservationsByIp.remove(res.ipAddress());
	}
}
