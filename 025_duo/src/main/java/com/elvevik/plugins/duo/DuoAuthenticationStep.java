/*
 * Declares Duo as a secret step whose configuration page is keyed by DuoConfiguration's resource
 * key, giving /app/ui/authentication-module/duoConfiguration.
 */
package com.elvevik.plugins.duo;

import com.elvevik.api.auth.AuthenticationStep;

import org.pf4j.Extension;

@Extension
public class DuoAuthenticationStep implements AuthenticationStep {

    @Override
    public String getResourceKey() {
        return DuoConfiguration.RESOURCE_KEY;
    }

    @Override
    public boolean isIdentityStep() {
        return false;
    }

    @Override
    public boolean isSecretStep() {
        return true;
    }

    @Override
    public String getConfigurationPage() {
        return String.format("/app/ui/authentication-module/%s", DuoConfiguration.RESOURCE_KEY);
    }

    @Override
    public String getBundle() {
        return DuoAuthenticationPage.DUO;
    }

    @Override
    public String getIcon() {
        return "fa-mobile-phone";
    }

    @Override
    public boolean isReady() {
        // Reported as ready unconditionally, whatever keys are configured.
        return true;
    }

   
}
