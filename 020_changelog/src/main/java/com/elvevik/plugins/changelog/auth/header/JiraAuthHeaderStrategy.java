/*
 * Builds Jira request headers from either a username and token pair, sent as Basic auth, or a
 * bearer token; other credential kinds are refused by both supports and headers.
 */
package com.elvevik.plugins.changelog.auth.header;

import com.elvevik.plugins.changelog.model.AuthTypes.BasicUsernameToken;
import com.elvevik.plugins.changelog.model.AuthTypes.BearerToken;
import com.elvevik.plugins.changelog.model.AuthTypes.CredentialSpec;
import com.elvevik.plugins.changelog.model.ProviderTypes.ProviderKind;

import java.util.Map;

public final class JiraAuthHeaderStrategy implements AuthHeaderStrategy {

    @Override
    public ProviderKind provider() {
        return ProviderKind.JIRA;
    }

    @Override
    public boolean supports(CredentialSpec credential) {
        return credential instanceof BasicUsernameToken
                || credential instanceof BearerToken;
    }

    @Override
    public Map<String, String> headers(CredentialSpec credential) {
        if (credential instanceof BasicUsernameToken c) {
            // The username and token go to BasicAuthEncoder in that order, matching the argument
            // order the other strategies use.
            String username = c.username();
            String token = c.token();
            return Map.of(
                    "Authorization", BasicAuthEncoder.encode(username, token),
                    "Accept", "application/json"
            );
        }
        if (credential instanceof BearerToken c) {
            // E.g. token abc yields Authorization: Bearer abc alongside the JSON Accept header.
            String token = c.token();
            return Map.of(
                    "Authorization", "Bearer " + token,
                    "Accept", "application/json"
            );
        }
        // Reached for personal access tokens, header tokens or null, none of which supports
        // accepts.
        throw new IllegalArgumentException(
                    "Unsupported Jira credential");
    }
}
