/*
 * Indexes issue tracker providers by the IssueSystem each reports from system(), so callers can
 * look one up and get an IllegalArgumentException when none is registered.
 */
package com.elvevik.plugins.changelog.provider;

import com.elvevik.plugins.changelog.model.ProviderTypes;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class IssueProviderRegistry {
    private final Map<ProviderTypes.IssueSystem, IssueTrackerProvider> providers;

    public IssueProviderRegistry(List<IssueTrackerProvider> providers) {
        // Construction fails with IllegalStateException if two providers report the same system,
        // and fails when a provider reports a null system.
        this.providers = providers.stream().collect(Collectors.toUnmodifiableMap(
                IssueTrackerProvider::system,
                provider -> provider
        ));
    }

    public IssueTrackerProvider get(ProviderTypes.IssueSystem system) {
        IssueTrackerProvider provider = providers.get(system);
        if (provider == null) {
            throw new IllegalArgumentException("No issue provider for " + system);
        }
        return provider;
    }
}
