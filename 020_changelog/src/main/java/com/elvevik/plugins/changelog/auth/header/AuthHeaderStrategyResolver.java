/*
 * Picks the header strategy registered for a provider and delegates header building to it, but
 * only after confirming that strategy accepts the credential's kind.
 */
package com.elvevik.plugins.changelog.auth.header;

import com.elvevik.plugins.changelog.model.AuthTypes.CredentialSpec;
import com.elvevik.plugins.changelog.model.ProviderTypes.ProviderKind;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class AuthHeaderStrategyResolver {

    private final Map<ProviderKind, AuthHeaderStrategy> strategies;

    public AuthHeaderStrategyResolver(List<AuthHeaderStrategy> strategies) {
        // Keyed by each strategy's provider(); two strategies for the same provider make
        // toUnmodifiableMap throw IllegalStateException, so register each provider at most once.
        this.strategies = strategies.stream()
                .collect(Collectors.toUnmodifiableMap(AuthHeaderStrategy::provider, s -> s));
    }

    public Map<String, String> headers(ProviderKind provider, CredentialSpec credential) {
        AuthHeaderStrategy strategy = strategies.get(provider);
        if (strategy == null) {
            throw new IllegalArgumentException("No auth strategy for provider " + provider);
        }
        // Checking here means a strategy's headers method is reached only with a credential type
        // it declared, and the error names both the credential class and the provider.
        if (!strategy.supports(credential)) {
            throw new IllegalArgumentException(
                    "Credential %s is not supported for provider %s"
                            .formatted(credential.getClass().getSimpleName(), provider));
        }
        return strategy.headers(credential);
    }
}
