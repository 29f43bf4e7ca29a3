package com.elvevik.plugins.changelog.auth.header;

import com.elvevik.plugins.changelog.model.AuthTypes.BearerToken;
import com.elvevik.plugins.changelog.model.AuthTypes.CredentialSpec;
import com.elvevik.plugins.changelog.model.AuthTypes.PersonalAccessToken;
import com.elvevik.plugins.changelog.model.ProviderTypes.ProviderKind;

import java.util.Map;

/**
 * GitHub accepts personal access and bearer credentials, both sent as a Bearer token
 * (ProviderAuth.GITHUB).
 */
public final class GitHubAuthHeaderStrategy implements AuthHeaderStrategy {

    @Override
    public ProviderKind provider() {
        return ProviderKind.GITHUB;
    }

    @Override
    public boolean supports(CredentialSpec credential) {
        return credential instanceof PersonalAccessToken
                || credential instanceof BearerToken;
    }

    @Override
    public Map<String, String> headers(CredentialSpec credential) {
        if (credential instanceof PersonalAccessToken c) {
            return Map.of(
                    "Authorization", "Bearer " + c.token(),
                    "Accept", "application/vnd.github+json"
            );
        }
        if (credential instanceof BearerToken c) {
            return Map.of(
                    "Authorization", "Bearer " + c.token(),
                    "Accept", "application/vnd.github+json"
            );
        }
        throw new IllegalArgumentException(
                "Unsupported GitHub credential");
    }
}
