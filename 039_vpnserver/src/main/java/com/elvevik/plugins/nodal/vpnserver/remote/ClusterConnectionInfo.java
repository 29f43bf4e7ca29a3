/*
 * Six-field DBus struct describing one cluster connection: server id, public key, host, port,
 * active flag and connection time. Remote agents return it in arrays, which AttachedVPNNodeAgent
 * turns into sets.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.annotations.Position;

public class ClusterConnectionInfo extends Struct {
	
	/**
	 * Position values fix each field's place in the struct, so reordering or renumbering them
	 * changes the layout exchanged over the bus.
	 */
	@Position(0)
	private String serverId;
	
	@Position(1)
	private String publicKey;
	
	@Position(2)
	private String hostname;
	
	@Position(3)
	private int port;
	
	@Position(4)
	private boolean active;
	
	@Position(5)
	private long connectedTime;
	
	/**
	 * Leaves every field at its default: null strings, zero port and time, false flag.
	 */
	public ClusterConnectionInfo() {}
	
	public ClusterConnectionInfo(String serverId, String publicKey, String hostname, int port, boolean active,
			long connectedTime) {
		super();
		this.serverId = serverId;
		this.publicKey = publicKey;
		this.hostname = hostname;
		this.port = port;
		this.active = active;
		this.connectedTime = connectedTime;
	}

	public final long getConnectedTime() {
		return connectedTime;
	}

	public final String getServerId() {
		return serverId;
	}

	public final String getPublicKey() {
		return publicKey;
	}

	public final String getHostname() {
		return hostname;
	}

	public final int getPort() {
		return port;
	}

	public final boolean isActive() {
		return active;
	}
	
}
