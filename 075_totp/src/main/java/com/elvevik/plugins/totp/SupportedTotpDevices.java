/*
 * Lists the two supported authenticator apps, each carrying a fixed string key returned by
 * getResourceKey.
 */
package com.elvevik.plugins.totp;

public enum SupportedTotpDevices {

    Microsoft("microsoftAuthenticator"),
    Google("googleAuthenticator");

    /**
     * Set once per constant by the constructor and final, so it never changes.
     */
    private final String resourceKey;

    private SupportedTotpDevices(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public String getResourceKey() {
        return resourceKey;
    }

}
