/*
 * Builds GitLab request headers, choosing the header by credential kind: personal access tokens go
 * in a PRIVATE-TOKEN header, bearer tokens in Authorization, and a HeaderToken names its own
 * header and optional prefix. Every result also carries Accept: application/json.
 */
package com.elvevik.plugins.changelog.auth.header;

import com.elvevik.plugins.changelog.model.AuthTypes.BearerToken;
import com.elvevik.plugins.changelog.model.AuthTypes.CredentialSpec;
import com.elvevik.plugins.changelog.model.AuthTypes.HeaderToken;
import com.elvevik.plugins.changelog.model.AuthTypes.PersonalAccessToken;
import com.elvevik.plugins.changelog.model.ProviderTypes.ProviderKind;

import java.util.Map;

public final class GitLabAuthHeaderStrategy implements AuthHeaderStrategy {

    @Override
    public ProviderKind provider() {
        return ProviderKind.GITLAB;
    }

    @Override
    public boolean supports(CredentialSpec credential) {
        return credential instanceof PersonalAccessToken
                || credential instanceof BearerToken
                || credential instanceof HeaderToken;
    }

    @Override
    public Map<String, String> headers(CredentialSpec credential) {
        // Uses the same header name that ProviderAuth.GITLAB declares, with the raw token and no
        // prefix.
        if (credential instanceof PersonalAccessToken c) {
            String token = c.token();
            return Map.of(
                    "PRIVATE-TOKEN", token,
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
        if (credential instanceof HeaderToken c) {
            String headerName = c.headerName();
            String token = c.token();
            String prefix = c.prefix();
            // A null or blank prefix sends the bare token; otherwise the prefix and token are
            // joined by one space, e.g. prefix Token and token abc give "Token abc".
            String headerValue = (prefix == null || prefix.isBlank())
                    ? token
                    : prefix + " " + token;
            // Map.of rejects duplicate keys, so a HeaderToken whose header name is Accept throws
            // IllegalArgumentException, and a null header name or token throws
            // NullPointerException.
            return Map.of(
                    headerName, headerValue,
                    "Accept", "application/json"
            );
        }
        throw new IllegalArgumentException(
                    "Unsupported GitLab credential");
    }
}
