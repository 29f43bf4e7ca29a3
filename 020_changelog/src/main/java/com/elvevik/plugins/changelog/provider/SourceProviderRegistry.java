/*
 * Indexes source control providers by the SourceSystem each reports from system(), so callers can
 * look one up and get an IllegalArgumentException when none is registered.
 */
package com.elvevik.plugins.changelog.provider;

import com.elvevik.plugins.changelog.model.ProviderTypes;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class SourceProviderRegistry {
    private final Map<ProviderTypes.SourceSystem, SourceControlProvider> providers;

    public SourceProviderRegistry(List<SourceControlProvider> providers) {
        // Construction fails with IllegalStateException if two providers report the same system,
        // and fails when a provider reports a null system.
        this.providers = providers.stream().collect(Collectors.toUnmodifiableMap(
                SourceControlProvider::system,
                provider -> provider
        ));
    }

    public SourceControlProvider get(ProviderTypes.SourceSystem system) {
        SourceControlProvider provider = providers.get(system);
        if (provider == null) {
            throw new IllegalArgumentException("No source provider for " + system);
        }
        return provider;
    }
}
