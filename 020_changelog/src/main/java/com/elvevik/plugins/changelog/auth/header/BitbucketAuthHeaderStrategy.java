/*
 * Builds Bitbucket request headers: a username and token pair becomes Basic auth, while personal
 * access tokens and bearer tokens both become a Bearer Authorization header; every result also
 * asks for JSON.
 */
package com.elvevik.plugins.changelog.auth.header;

import com.elvevik.plugins.changelog.model.AuthTypes.BasicUsernameToken;
import com.elvevik.plugins.changelog.model.AuthTypes.BearerToken;
import com.elvevik.plugins.changelog.model.AuthTypes.CredentialSpec;
import com.elvevik.plugins.changelog.model.AuthTypes.PersonalAccessToken;
import com.elvevik.plugins.changelog.model.ProviderTypes.ProviderKind;

import java.util.Map;

public final class BitbucketAuthHeaderStrategy implements AuthHeaderStrategy {

    @Override
    public ProviderKind provider() {
        return ProviderKind.BITBUCKET;
    }

    @Override
    public boolean supports(CredentialSpec credential) {
        return credential instanceof BasicUsernameToken
                || credential instanceof PersonalAccessToken
                || credential instanceof BearerToken;
    }

    @Override
    public Map<String, String> headers(CredentialSpec credential) {
        if (credential instanceof BasicUsernameToken c) {
            String username = c.username();
            // The token field fills the password position of the Basic credential.
            String password = c.token();
            return Map.of(
                    "Authorization", BasicAuthEncoder.encode(username, password),
                    "Accept", "application/json"
            );
        }
        // Unlike the Azure DevOps strategy, a personal access token is not Basic-encoded here; it
        // yields the same header as a BearerToken, e.g. token abc gives Authorization: Bearer abc.
        if (credential instanceof PersonalAccessToken c) {
            String token = c.token();
            return Map.of(
                    "Authorization", "Bearer " + token,
                    "Accept", "application/json"
            );
        }
        if (credential instanceof BearerToken c) {
            String token = c.token();
            return Map.of(
                    "Authorization", "Bearer " + token,
                    "Accept", "application/json"
            );
        }
        // Thrown for any other credential type, including null, all of which supports also
        // rejects.
        throw new IllegalArgumentException(
                    "Unsupported Bitbucket credential");
    }
}
