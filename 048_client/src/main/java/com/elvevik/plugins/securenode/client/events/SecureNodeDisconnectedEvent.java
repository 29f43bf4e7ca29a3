/*
 * Declares the audited, globally scoped event for a secure node disconnection, in the
 * nodeConfiguration bundle and closed to create, update and delete. Unlike the connected event, it
 * extends UserGeneratedEvent rather than SystemEvent.
 */
package com.elvevik.plugins.securenode.client.events;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.UserGeneratedEvent;
import com.elvevik.api.template.ObjectDefinition;

@AuditedObject
@ObjectDefinition(
        resourceKey = SecureNodeDisconnectedEvent.RESOURCE_KEY,
        scope = ObjectScope.GLOBAL,
        type = ObjectType.OBJECT,
        bundle = "nodeConfiguration",
        creatable = false,
        updatable = false,
        deletable = false
)
public class SecureNodeDisconnectedEvent extends UserGeneratedEvent {

    private static final long serialVersionUID = 9060194854683248580L;

    public static final String RESOURCE_KEY = "nodeDisconnected";

}
