/*
 * Defines the audited event that carries the SecureNodeClient for a node that has connected. It is
 * published with resource key nodeConnected in the secureNodes bundle. The annotation marks it
 * global and not creatable, updatable or deletable, so instances are only built in code. The node
 * is held in one field: the constructor and setObject write it, and getObject reads it.
 */
package com.elvevik.plugins.windows.connect.events;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.windows.connect.SecureNodeClient;

@AuditedObject
@ObjectDefinition(resourceKey = "nodeConnected", scope = ObjectScope.GLOBAL, type = ObjectType.OBJECT,
        bundle = "secureNodes", creatable = false, updatable = false, deletable = false)
public class SecureNodeConnectedEvent extends ObjectEvent<SecureNodeClient> {

    private static final long serialVersionUID = 8476703926860829858L;

    public static final String RESOURCE_KEY = "nodeConnected";

    @ObjectField(type = FieldType.OBJECT_EMBEDDED)
    SecureNodeClient object;

    public SecureNodeConnectedEvent(SecureNodeClient node) {
        super(RESOURCE_KEY, "secureNodes");
        this.object = node;
    }

    @Override
    public SecureNodeClient getObject() {
        return object;
    }

    @Override
    public void setObject(SecureNodeClient object) {
        this.object = object;
    }

}
