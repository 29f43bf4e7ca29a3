/*
 * Records a user's Duo enrolment as a personal object that users may delete but not create or
 * edit, and whose create link leads to the Duo login page.
 */
package com.elvevik.plugins.duo;

import com.elvevik.api.auth.AuthenticationDevice;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.template.CreateURL;
import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = DuoDevice.RESOURCE_KEY, bundle = DuoAuthenticationPage.DUO,
    scope = ObjectScope.PERSONAL, creatable = false, updatable = false, deletable = true)
@CreateURL(value = "/app/ui/duo-authentication", i18n = DuoAuthenticationPage.DUO)
public class DuoDevice extends AuthenticationDevice {

    private static final long serialVersionUID = 383076869222723790L;

    /**
     * Also the value matched by the resourceKey search in both device counts.
     */
    public static final String RESOURCE_KEY = "duoDevices";

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    
}
