/*
 * Audited event recording one account unlock attempt with the username, display name and remote IP
 * address. Both constructors set the same fields and the description Account Unlock. The
 * three-argument one marks the event SUCCESS; the one taking a Throwable passes it to the parent
 * and marks FAILURE. AccountUnlockController publishes one or the other per unlock request, and
 * RESOURCE_KEY also names its daily usage counter.
 */
package com.elvevik.plugins.windows.unlock;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.EventState;
import com.elvevik.api.events.UserGeneratedEvent;
import com.elvevik.api.template.ObjectDefinition;

@AuditedObject
@ObjectDefinition(resourceKey = AccountUnlockEvent.RESOURCE_KEY, scope =ObjectScope.GLOBAL, type = ObjectType.OBJECT,
    bundle = "authenticationPolicy", creatable = false, updatable = false, deletable = false)
public class AccountUnlockEvent extends UserGeneratedEvent {

    private static final long serialVersionUID = 8461323090968586439L;
    
    public static final String RESOURCE_KEY = "accountUnlock";

    public AccountUnlockEvent(String username, String name, String remoteAddress) {
       super(RESOURCE_KEY, "passwords");
       setUsername(username);
       setName(name);
       setIpAddress(remoteAddress);
       setEventDescription("Account Unlock");
       setState(EventState.SUCCESS);
    }

    
    public AccountUnlockEvent(String username, String name, String remoteAddress, Throwable e) {
        super(RESOURCE_KEY, "passwords", e);
        setUsername(username);
        setName(name);
        setIpAddress(remoteAddress);
        setEventDescription("Account Unlock");
        setState(EventState.FAILURE);
    }
    
}
