/*
 * Builds Azure DevOps request headers from personal access tokens, username and token pairs, or
 * bearer tokens. Each result holds an Authorization header plus Accept: application/json.
 */
package com.elvevik.plugins.changelog.auth.header;

import com.elvevik.plugins.changelog.model.AuthTypes.BasicUsernameToken;
import com.elvevik.plugins.changelog.model.AuthTypes.BearerToken;
import com.elvevik.plugins.changelog.model.AuthTypes.CredentialSpec;
import com.elvevik.plugins.changelog.model.AuthTypes.PersonalAccessToken;
import com.elvevik.plugins.changelog.model.ProviderTypes.ProviderKind;

import java.util.Map;

public final class AzureDevOpsAuthHeaderStrategy implements AuthHeaderStrategy {

    @Override
    public ProviderKind provider() {
        return ProviderKind.AZURE_DEVOPS;
    }

    @Override
    public boolean supports(CredentialSpec credential) {
        return credential instanceof PersonalAccessToken
                || credential instanceof BearerToken
                || credential instanceof BasicUsernameToken;
    }

    @Override
    public Map<String, String> headers(CredentialSpec credential) {
        // A personal access token is sent as Basic auth, passed to BasicAuthEncoder with an empty
        // username and the token in the password position.
        if (credential instanceof PersonalAccessToken c) {
            String token = c.token();
            // Map.of returns an immutable map and throws NullPointerException if the token is
            // null.
            return Map.of(
                    "Authorization", BasicAuthEncoder.encode("", token),
                    "Accept", "application/json"
            );
        }
        if (credential instanceof BasicUsernameToken c) {
            String username = c.username();
            String token = c.token();
            return Map.of(
                    "Authorization", BasicAuthEncoder.encode(username, token),
                    "Accept", "application/json"
            );
        }
        // The bearer token goes straight into Authorization with a prefix, e.g. token abc gives
        // "Bearer abc".
        if (credential instanceof BearerToken c) {
            String token = c.token();
            return Map.of(
                    "Authorization", "Bearer " + token,
                    "Accept", "application/json"
            );
        }
        // Reached for credential kinds that supports rejects, such as HeaderToken or null, since
        // instanceof is false for null.
        throw new IllegalArgumentException(
                    "Unsupported Azure DevOps credential");
    }
}
