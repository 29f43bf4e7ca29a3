package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

/**
 * Global audit record for an agent detaching. It is read-only and cannot be deleted through the
 * object screens.
 */
@AuditedObject
@ObjectDefinition(resourceKey = VPNNodeAgentDetachedEvent.RESOURCE_KEY, scope = ObjectScope.GLOBAL, type = ObjectType.OBJECT, creatable = false, updatable = false,
		deletable = false, bundle = "vpnNodeAgents")
@ObjectViews({
	@ObjectViewDefinition(bundle = "vpnNodeAgents", value = "object")
})
public class VPNNodeAgentDetachedEvent extends ObjectEvent<VPNNodeAgent> {

	private static final long serialVersionUID = 1738033605335195209L;

	public static final String RESOURCE_KEY = "vpnNodeAgentDetached";

	private VPNNodeAgent object;
	
	// The object must be non-null. Its name is copied here, so a later setObject does not change
	// the event's name.
	public VPNNodeAgentDetachedEvent(VPNNodeAgent object) {
		super(RESOURCE_KEY, "networks");
		this.object = object;
		setName(object.getName());
	}
	
	// Same as above, but records the failure that came with the detach.
	public VPNNodeAgentDetachedEvent(VPNNodeAgent object, Throwable e) {
		super(RESOURCE_KEY, "networks", e);
		this.object = object;
		setName(object.getName());
	}

	public VPNNodeAgent getObject() {
		return object;
	}

	public void setObject(VPNNodeAgent object) {
		this.object = object;
	}
}
