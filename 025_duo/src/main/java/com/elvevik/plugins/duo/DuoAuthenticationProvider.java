/*
 * Presents Duo to the authentication framework as a secret-capturing authenticator, sharing its
 * UUID and key with DuoAuthenticationPage.
 */
package com.elvevik.plugins.duo;

import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.user.User;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class DuoAuthenticationProvider implements AuthenticationProvider {
        
   @Autowired
   private PersonalObjectDatabase<DuoDevice> duoDatabase;

    @Override
    public boolean hasSufficientCredentials(User user) {
       // A user counts as having Duo credentials once any DuoDevice record exists for them;
       // DuoServiceImpl.registerUserDevice creates it after the first ALLOW result, and deleting
       // it makes this false again.
       return duoDatabase.getPersonalObjectCount(DuoDevice.class, user, SearchField.eq("resourceKey",
               DuoDevice.RESOURCE_KEY)) > 0;
    }

    @Override
    public boolean supportsMultipleCredentials() {
        return false;
    }

    @Override
    public String getAuthenticatorUUID() {
        return DuoAuthenticationPage.AUTHENTICATOR_UUID;
    }

    @Override
    public String getAuthenticatorKey() {
        return DuoAuthenticationPage.DUO;
    }

    @Override
    public boolean isSecretCapture() {
        return true;
    }

    @Override
    public boolean isIdentityCapture() {
        return false;
    }

    @Override
    public String getName() {
        return "Duo";
    }

    @Override
    public String getManagementUri() {
        // Points to the generic device list, where DuoDevice records can be deleted.
        return "/app/ui/search/authenticationDevices";
    }

}
