/*
 * Declares the audited, globally scoped event for a secure node connection. It sits in the
 * nodeConfiguration bundle, and its object definition does not allow it to be created, updated or
 * deleted.
 */
package com.elvevik.plugins.securenode.client.events;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.SystemEvent;
import com.elvevik.api.template.ObjectDefinition;

@AuditedObject
@ObjectDefinition(
        resourceKey = SecureNodeConnectedEvent.RESOURCE_KEY,
        scope = ObjectScope.GLOBAL,
        type = ObjectType.OBJECT,
        bundle = "nodeConfiguration",
        creatable = false,
        updatable = false,
        deletable = false
)
public class SecureNodeConnectedEvent extends SystemEvent {

    private static final long serialVersionUID = 8476703926860829858L;

    /**
     * Key that links this event class to the object definition above.
     */
    public static final String RESOURCE_KEY = "nodeConnected";

}
