/*
 * Authentication policy type for account unlock, stored through AuthenticationPolicyService and
 * with event templates generated for its resource key. It fixes three answers: no password on the
 * first page, no password required, and a session required. AccountUnlockController and
 * UnlockAccount compare a state's policy key with RESOURCE_KEY to decide whether a flow is an
 * unlock flow.
 */
package com.elvevik.plugins.windows.unlock;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectServiceBean;

@ObjectDefinition(bundle = "accountUnlockPolicy", resourceKey = "accountUnlockPolicy", scope = ObjectScope.GLOBAL, 
    defaultColumn = "name")
@ObjectServiceBean(bean = AuthenticationPolicyService.class)
@GenerateEventTemplates(value= AccountUnlockAuthenticationPolicy.RESOURCE_KEY)
public class AccountUnlockAuthenticationPolicy extends AuthenticationPolicy {

    private static final long serialVersionUID = -3171397241055913686L;

    public static final String RESOURCE_KEY = "accountUnlockPolicy";
    
    public static final String SCHEME_NAME = "accountUnlock";

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }
    
    public Boolean getPasswordOnFirstPage() {
        return false;
    }
    
    public boolean isSessionRequired() {
        return true;
    }

    public Boolean getPasswordRequired() {
        return false;
    }
}
