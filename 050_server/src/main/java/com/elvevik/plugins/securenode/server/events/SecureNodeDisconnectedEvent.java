/*
 * Audited global object event, published by the secure node service when a node's flagged SSH
 * connection closes. It carries the node stored when the connection started.
 */
package com.elvevik.plugins.securenode.server.events;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.securenode.server.SecureNodeClient;

/**
 * The definition is marked as not creatable, updatable or deletable and uses the "secureNodes"
 * bundle.
 */
@AuditedObject
@ObjectDefinition(resourceKey = SecureNodeDisconnectedEvent.RESOURCE_KEY, 
scope = ObjectScope.GLOBAL, type = ObjectType.OBJECT, bundle = "secureNodes", 
creatable = false, updatable = false, deletable = false)
public class SecureNodeDisconnectedEvent extends ObjectEvent<SecureNodeClient> {

	private static final long serialVersionUID = 9060194854683248580L;
	
	public static final String RESOURCE_KEY = "nodeDisconnected";
	
	@ObjectField(type = FieldType.OBJECT_EMBEDDED)
	SecureNodeClient object;
	
	/**
	 * Passes the resource key and the "secureNodes" bundle to ObjectEvent and keeps the node for
	 * getObject.
	 */
	public SecureNodeDisconnectedEvent(SecureNodeClient node) {
		super(RESOURCE_KEY, "secureNodes");
		object = node;
	}
	
	@Override
	public SecureNodeClient getObject() {
		return object;
	}

}
