package com.elvevik.plugins.nodal.vpnserver;

import java.time.Instant;
import java.util.Optional;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.nodal.vpnserver.ip.IpAddressPool;
import com.elvevik.plugins.nodal.vpnserver.ip.IpLease;

/**
 * A kind of client of a network: its devices lease addresses from the network's pool, for as long
 * as the client's longevity allows.
 */
public abstract class NetworkClient extends AbstractUUIDEntity implements NamedDocument {

	private static final long serialVersionUID = -2286213415340371082L;

	@ObjectField(type = FieldType.TEXT, nameField = true, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private String name;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = Network.RESOURCE_KEY)
	private Network network;

	@ObjectField(type = FieldType.BOOL)
	private boolean enabled = true;

	@ObjectField(type = FieldType.ENUM)
	private Longevity longevity = Longevity.SESSION;

	/** Seconds without a handshake after which a device counts as idle. */
	@ObjectField(type = FieldType.LONG)
	private long handshakeTimeout = 180;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Network getNetwork() {
		return network;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Longevity getLongevity() {
		return longevity;
	}

	public long getHandshakeTimeout() {
		return handshakeTimeout;
	}

	/** When a device whose last handshake was at the given time is to be de-authorised. */
	public Instant getExpiryTime(NetworkDevice dev, Instant lastHandshake) {
		return lastHandshake.plusSeconds(handshakeTimeout);
	}

	public Optional<IpLease> getLease(NetworkDevice dev, IpAddressPool<?, ?> pool) {
		return pool.leaseFor(dev.getUuid());
	}

	/** Leases the next free address of the pool to the device. */
	public IpLease newLease(NetworkDevice dev, IpAddressPool<?, ?> pool) {
		var lease = pool.lease(dev.getUuid(), longevity.name(), null);
		dev.setIpAddress(lease.ipAddress().toString());
		return lease;
	}

	/** Leases the device's recorded address again; IllegalArgumentException when it is taken. */
	public IpLease renewLease(NetworkDevice dev, IpAddressPool<?, ?> pool) {
		return pool.lease(dev.getUuid(), dev.getIpAddress(), longevity.name(), null);
	}

	/** Records the device's address in the pool: its own when it has one, otherwise a new one. */
	public IpLease addDeviceLease(NetworkDevice dev, IpAddressPool<?, ?> pool) {
		var had = getLease(dev, pool);
		if (had.isPresent())
			return had.get();
		if (dev.getIpAddress() != null && !dev.getIpAddress().isBlank()) {
			try {
				return renewLease(dev, pool);
			} catch (IllegalArgumentException iae) {
				// Taken by another device: a new one below
			}
		}
		return newLease(dev, pool);
	}
}
