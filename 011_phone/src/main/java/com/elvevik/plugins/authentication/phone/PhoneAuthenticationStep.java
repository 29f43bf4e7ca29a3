/*
 * Describes phone authentication as a secret step, not an identity step, for the authentication
 * flow. It gives the step's resource key, bundle, icon and configuration page, and always reports
 * that the step is ready.
 */
package com.elvevik.plugins.authentication.phone;

import com.elvevik.api.auth.AuthenticationStep;

import org.pf4j.Extension;

@Extension
public class PhoneAuthenticationStep implements AuthenticationStep {

    @Override
    public String getResourceKey() {
        return PhoneAuthenticationProvider.PHONE_AUTHENTICATION;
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
        // With the current key, this formats to /app/ui/authentication-module/phoneAuthentication.
        return String.format("/app/ui/authentication-module/%s", PhoneAuthenticationProvider.PHONE_AUTHENTICATION);
    }

    @Override
    public String getBundle() {
        return PhoneAuthenticationProvider.PHONE_AUTHENTICATION;
    }

    @Override
    public String getIcon() {
        return "fa-phone";
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
