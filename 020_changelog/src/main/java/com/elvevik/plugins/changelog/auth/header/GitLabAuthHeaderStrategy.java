package com.elvevik.plugins.changelog.auth.header;

import com.elvevik.plugins.changelog.model.AuthTypes.BearerToken;
import com.elvevik.plugins.changelog.model.AuthTypes.CredentialSpec;
import com.elvevik.plugins.changelog.model.AuthTypes.HeaderToken;
import com.elvevik.plugins.changelog.model.AuthTypes.PersonalAccessToken;
import com.elvevik.plugins.changelog.model.ProviderTypes.ProviderKind;

import java.util.Map;

/**
 * GitLab accepts personal access, bearer and custom-header credentials.
 */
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
        return switch (credential) {
            // Uses the PRIVATE-TOKEN header, matching ProviderAuth.GITLAB, not Authorization.
            case PersonalAccessToken(String token) -> Map.of(
                    "PRIVATE-TOKEN", token,
                    "Accept", "application/json"
            );
            case BearerToken(String token) -> Map.of(
                    "Authorization", "Bearer " + token,
                    "Accept", "application/json"
            );
            // A null or blank prefix sends the bare token. Otherwise one space joins them, e.g.
            // prefix "Token" and token "abc" give "Token abc".
            case HeaderToken(String headerName, String token, String prefix) -> {
                String headerValue = (prefix == null || prefix.isBlank())
                        ? token
                        : prefix + " " + token;
                // Map.of rejects null keys and values and duplicate keys, so headerName must be
                // non-null and must not be exactly "Accept".
                yield Map.of(
                        headerName, headerValue,
                        "Accept", "application/json"
                );
            }
            default -> throw new IllegalArgumentException(
                    "Unsupported GitLab credential");
        };
    }
}
