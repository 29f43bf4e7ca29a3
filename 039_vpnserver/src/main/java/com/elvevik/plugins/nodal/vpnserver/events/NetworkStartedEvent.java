/*
 * Audited, read-only event for a network start, filed under the Network bundle, carrying the
 * Network and named after it. The two-argument constructor gives the Throwable to the base event
 * for a failed start. remote stays false until setRemote is called for an event from another node.
 */
package com.elvevik.plugins.nodal.vpnserver.events;

import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.plugins.nodal.vpnserver.Network;

/**
 * A network started, or failed to be started (with the cause). Remote when it came from another node.
 */
@AuditedObject
@ObjectDefinition(resourceKey = NetworkStartedEvent.RESOURCE_KEY, creatable = false, updatable = false, deletable = false, bundle = Network.RESOURCE_KEY)
public class NetworkStartedEvent extends ObjectEvent<Network> {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "networkStarted";

	private Network object;
	private boolean remote;

	public NetworkStartedEvent(Network object) {
		super(RESOURCE_KEY, Network.RESOURCE_KEY);
		this.object = object;
		// The network must be non-null, since its name is read at once.
		setName(object.getName());
	}

	public NetworkStartedEvent(Network object, Throwable e) {
		super(RESOURCE_KEY, Network.RESOURCE_KEY, e);
		this.object = object;
		setName(object.getName());
	}

	public Network getObject() {
		return object;
	}

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}
}
